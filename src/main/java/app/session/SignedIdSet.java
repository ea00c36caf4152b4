/*
 * Keeps a sorted TreeSet of long ids: setMember adds or removes one id according to its flag,
 * containsId and hasEntries query the set, and clearIds empties it.
 */
package app.session;

import com.nortenix.nortenix.IMApplication;

import java.util.TreeSet;

public class SignedIdSet {
	private IMApplication app = null;
	private TreeSet ids = new TreeSet();

	public SignedIdSet(IMApplication app) {
		this.app = app;
	}

	public void clearIds() {
		ids.clear();
	}

	public boolean hasEntries() {
		return ids.size() > 0;
	}

	public boolean containsId(long id) {
		return ids.contains(id);
	}

	public void setMember(long id, boolean member) {
		if (member) {
			ids.add(id);
		} else {
			ids.remove(id);
		}
	}
}
