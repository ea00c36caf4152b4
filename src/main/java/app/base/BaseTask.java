/*
 * Abstract base that is both a Bookmark and a Component; both constructors add no state.
 */
package app.base;

import app.context.Bookmark;
import app.context.Component;
import app.core.Owner;

abstract public class BaseTask extends Bookmark implements Component {
    // 参数未使用
    public BaseTask(Owner owner) {
        this();
    }
    private BaseTask() {
    }
}
