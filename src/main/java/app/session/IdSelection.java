/*
 * Holds the set of selected long ids. setSelected adds or removes one id, isSelected tests
 * membership, hasSelection reports whether the set is non-empty and clearSelection empties it.
 */
package app.session;

import com.nortenix.nortenix.IMApplication;

import java.util.TreeSet;

public class IdSelection {
	private IMApplication app = null;
	/**
	 * A set, so selecting the same id twice stores it once, and one deselect removes it.
	 */
	private TreeSet<Long> selectedIds = new TreeSet<Long>();
	
	public IdSelection(IMApplication app)
	{
		this.app = app;
	}
	
	public void clearSelection()
	{
		selectedIds.clear();
	}
	
	public boolean hasSelection()
	{
		return selectedIds.size() > 0;
	}

	public boolean isSelected(long id)
	{
		boolean r = selectedIds.contains(id);
		return r;
	}
	
	public void setSelected(long id, boolean selected)
	{
		if (selected)
			selectedIds.add(id);
		else
			selectedIds.remove(id);
	}

}
