package app.member.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import im.cache.ContactCache;
import app.data.ContactInfo;
import app.data.Department;
import app.data.FileMeta;

import app.session.ImgManager;
import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 部门树风格的成员列表适配器
 * 展示层级部门-成员结构，支持展开折叠与复选模式
 */
public class TreeMemberAdapter extends BaseAdapter{
	private Context context;
	public ArrayList items;
	private LayoutInflater inflater;
	private IMApplication app;
	private TreeSet selectedUids;

	public TreeMap entries;
	private boolean checkable;
	private TreeSet selectedKeys; 
	private ImgManager imageLoader;

	public TreeMemberAdapter(IMApplication myapp, ImgManager imgMgr, Context ctx, boolean params) {
		app = null;
		context = null;
		imageLoader = null;
		inflater = null;
		entries = new TreeMap();
		items = new ArrayList();
		selectedUids = new TreeSet();
		selectedKeys = new TreeSet();
		checkable = false;
		app = myapp;
		context = ctx;
		imageLoader = imgMgr;
		inflater = LayoutInflater.from(ctx);
		checkable = params;
	}

	public boolean toggleExpand(int index) {
		Node entry = (Node) items.get(index);

		// 成员节点无展开状态
		if (entry.uid != 0) return false;

		String nodeKey = entry.key;
		String search_key = nodeKey + ":";

		entry.expanded = !entry.expanded;

		if (entry.expanded) {
			int firstChild = index + 1;
			int insertIndex = firstChild;
			int childDepth = entry.depth + 1;
			String parentKey = entry.key;
			String[] pfxSegs = parentKey.split(":");
			int parentLevel = pfxSegs.length;
			// 遍历直接子部门
			NavigableMap subMap = app.contactsLoader.groups.tailMap(search_key, true);
			Iterator groupIter = subMap.entrySet().iterator();
			while (groupIter.hasNext()) {
				Map.Entry groupEntry = (Map.Entry) groupIter.next();
				String groupKey = (String) groupEntry.getKey();
				// 超出当前部门范围
				if (groupKey.indexOf(search_key) != 0) break;
				// 跳过非直接子部门
				String gkey = groupKey;
				String[] gsegs = gkey.split(":");
				int groupLevel = gsegs.length;
				// Only direct children are listed: "a:b" has 2 segments, so "a:b:c" (3) is taken
				// and "a:b:c:d" (4) is skipped.
				if (parentLevel != groupLevel - 1) continue;

				Department session = (Department) groupEntry.getValue();
				if (isFiltered(session)) continue;

				// 按排序号查找插入位置
				int sortLimit = firstChild;
				while (sortLimit < items.size()) {
					Node treenode = (Node) items.get(sortLimit);
					if (treenode.depth != childDepth || treenode.sortIndex > session.sortOrder) break;
					sortLimit++;
				}

				insertSessionNode(childDepth, sortLimit, session);
				// insertIndex counts the departments added, so members are always placed after
				// every subdepartment.
				insertIndex++;
			}
			// 添加直接成员
			Iterator memberIterator = app.contactsLoader.members.iterator();
			while (memberIterator.hasNext()) {
				FileMeta member = (FileMeta) memberIterator.next();
				// 跳过非直接成员
				if (!member.path.equals(entry.key)) continue;
				// This is the same key format bindMember builds, so collapsing by the "key:"
				// prefix also removes member rows.
				String selfKey = entry.key + ":" + member.size;
				// 跳过不存在或带 0x80 标志的用户
				ContactInfo user = (ContactInfo) app.contactsLoader.users.get(member.size);
				if (user != null && (user.level & 0x80) == 0) {
					int rank = member.fileType;
					if (user.isActive()) {
						// activated
						int idx = insertIndex;
						while (idx < items.size()) {
							Node node = (Node) items.get(idx);
							if (node.depth != childDepth || !node.isOnline() || node.sortIndex > rank) break;
							++idx;
						}
						insertMemberNode(idx, childDepth, member, selfKey, user);
					} else {
						// 非活动用户: 跳过在线节点及排序号不大于自身的离线节点
						int idx = insertIndex;
						while (idx < items.size()) {
							Node node = (Node) items.get(idx);
							if (node.depth != childDepth || (!node.isOnline() && node.sortIndex > rank)) break;
							++idx;
						}
						insertMemberNode(idx, childDepth, member, selfKey, user);
					}
				}
			}
		} else {
			// 折叠条目
			int dropCount = index + 1;
			do {
				if (dropCount < items.size()) {
					Node entry2 = (Node) items.get(dropCount);
					// 移除当前部门下的所有子项
					if (entry2.key.indexOf(search_key) == 0)
						items.remove(dropCount);
					else break;
				} else break;
			} while (true);
		}
		notifyDataSetChanged();
		return true;
	}

	/**
	 * Output is delimited on both sides, for example ";a;a:b;". A buffer with nothing added is
	 * reset to empty. Only rows in items are read, not selectedKeys or selectedUids.
	 */
	public void collectSelected(StringBuffer krefs, StringBuffer orefs) {
		if (!checkable) return;
		if (krefs.length() <= 0)krefs.append(";");
		if (orefs.length() <= 0)orefs.append(";");

		// 只添加被选中的项目
		Iterator itne = items.iterator();
		while (itne.hasNext()) {
			Node etr = (Node) itne.next();
			if (!etr.checked) continue;
			if (etr.uid == 0) krefs.append(etr.key + ";");
			else orefs.append(etr.uid + ";");
		}

		if (krefs.length() <= 1) krefs.setLength(0);
		if (orefs.length() <= 1) orefs.setLength(0);
	}
	
	public void rebuild() {

		// 尚无部门数据时不刷新
		if (app.contactsLoader.groups.size() <= 0) {
			// With no departments yet, the current items are kept unchanged.
			return;
		}

		// Without the 0x10000 login bit this is the loader's own map. With the bit set, a new map
		// of only the listed paths is built.
		entries = app.contactsLoader.groups;
		if ((app.loginType & 0x10000) != 0) {
			entries = new TreeMap();

			ArrayList vaults = new ArrayList();
			Iterator extItne = app.contactsLoader.groups.entrySet().iterator();
			do {
				if (!extItne.hasNext())break;
				Map.Entry etr = (Map.Entry) extItne.next();
				String key = (String) etr.getKey();
				Department session = (Department) etr.getValue();
				if ((session.flags & 0x02) != 0)vaults.add(key);
				else vaults.addAll(app.contactsLoader.findPathsForUser(app.lastSyncTime, key));
			} while (true);
			if (vaults.size() > 0) {
				String path = Fun.joinList(vaults,';');
				path = ContactCache.normalizePathList(path);
				// 仅提取需要显示的部门
				String[] astr = Fun.splitString(path,";");
				for (int i = 0; i < astr.length; ++i) {
					Department session = (Department) app.contactsLoader.groups.get(astr[i]);
					entries.put(session.key, session);
				}
			}
		}

		items.clear();

		// 生成部门列表
		Iterator intene = entries.entrySet().iterator();
		while (intene.hasNext()) {
			Map.Entry etr = (Map.Entry) intene.next();
			String key = (String) etr.getKey();
			// 只显示一级部门
			if ((app.loginType & 0x10000) == 0) {
				if (key.indexOf(":") != -1) continue;
			}
			Department session = (Department) etr.getValue();
			// 过滤不可见部门
			if (isFiltered(session)) continue;

			int itor;
			itor = 0;
			while (itor < items.size()) {
				Node  node  = (Node) items.get( itor);
				int   order = node.sortIndex;
				// Departments sharing a sort order keep map key order, because each new one goes
				// after equal ones.
				if (order  > session.sortOrder) break;
				itor++;
			}
			// 按排序号插入部门节点
			Node node = new Node();
			node.bindSession( 0, session);
			node.avatar = imageLoader.getResourceBitmap(R.mipmap.folder);
			items.add( itor, node);
		}

		notifyDataSetChanged();
	}

	public void insertSessionNode(int ival, int index, Department session) {
		Node entry = new Node();
		entry.bindSession( ival, session);
		items.add( index, entry);
	}

	public void insertMemberNode(int index, int depth, FileMeta member, String key, ContactInfo user) {
		Node entry = new Node();
		entry.bindMember( depth, member, user);
		entry.hasNew = app.notifier.hasNewMessage(user.userId);
		entry.key = key;
		entry.checked = selectedUids.contains(user.userId);
		items.add( index, entry);
	}

	/**
	 * 判断部门是否应该过滤掉（不显示）
	 */
	protected boolean isFiltered(Department dept) {
		// The 0x02 flag is checked first and always shows the department, whatever the other
		// checks say.
		if ((dept.flags & 0x02) != 0)return false;
		if ((app.loginType & 0x10000) == 0) {
			if (app.contactsLoader.hasPath(app.lastSyncTime, dept.key,true)) return false;
			// In this mode, a hasPath match shows the department even when flag 0x01 is set.
			if ((dept.flags & 0x01) != 0 && (app.loginType & 0x20) == 0) return true;
		} else {
			if (!app.contactsLoader.isMemberOfAny(app.lastSyncTime, dept.key)) return true;
		}
		return false;
	}

	public void refreshNodes() {
		Iterator itne = items.iterator();
		while (itne.hasNext()) {
			Node mcnb = (Node) itne.next();
			// 更新部门节点
			if (mcnb.uid == 0) {
				String id = mcnb.key;
				Department group = app.contactsLoader.getGroup(id);
				if (group != null) {
					// The department is rebound at its existing depth. Member rows get only their
					// two states refreshed.
					mcnb.bindSession( mcnb.depth, group);
				}
				continue;
			}
			// 更新成员节点状态
			ContactInfo ucb = (ContactInfo) app.contactsLoader.users.get(mcnb.uid);
			if (ucb == null) continue;
			mcnb.statusA = ucb.primaryState;
			mcnb.statusB = ucb.fallbackState;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Node node = (Node) items.get(index);
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.layout_comstruct, null);
			holder = new ViewHolder();
			holder.spaceView = (TextView) view.findViewById(R.id.space);
			holder.avatarView = (ImageView) view.findViewById(R.id.pic);
			holder.nameView = (TextView) view.findViewById(R.id.title);
			holder.signView = (TextView) view.findViewById(R.id.sign);
			holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
			holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox box = (CheckBox) v;
					// The listener is attached once per inflated view. The node is read from the
					// tag that bind sets, so a recycled row reports its current node.
					Node tagged = (Node) box.getTag();
					onCheckChanged(tagged, box.isChecked());
				}
			});
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.bind(index, node, checkable);
		return view;
	}

	public class ViewHolder {
		public int depth;
		public TextView spaceView;
		public ImageView avatarView;
		public TextView nameView;
		public TextView signView;
		public CheckBox checkBox;

		public void bind(int index, Node node, boolean opt) {
			// 按层级缩进
			depth = index;
			String space = "";
			// Each depth level adds three tabs, so depth 2 gives six.
			for (int i = 0; i < node.depth; i++)
				space += "\t\t\t";
			spaceView.setText( space);
			
			// 构造显示
			ContactInfo ucb = null;
			Bitmap bmCached = null;
			Bitmap bmFinal;
			if ( node.uid == 0) {
				int idx = R.mipmap.folder;
				if ( node.expanded) idx = R.mipmap.expand;
				bmFinal = imageLoader.getResourceBitmap( idx);
				BitmapDrawable dwCached = new BitmapDrawable(app.getResources(), bmFinal);
				avatarView.setImageDrawable( dwCached);
				nameView.setText( node.name + " ["+ node.onlineCount +"/"+ node.childCount +"]");
			} else {
				ucb = (ContactInfo) app.contactsLoader.users.get(node.uid);
				bmCached = imageLoader.getStatusIcon(ucb);
				// 有新消息时叠加标记
				bmFinal = bmCached;
				if ( node.hasNew) bmFinal = imageLoader.overlay( bmCached, imageLoader.getResourceBitmap(R.mipmap.new_msg));
				BitmapDrawable dwCached = new BitmapDrawable(app.getResources(), bmFinal);
				avatarView.setImageDrawable( dwCached);
				nameView.setText( node.name);
			}
			
			// 刷新字体颜色
			int colorUserTitle = ContextCompat.getColor(TreeMemberAdapter.this.context, R.color.UserTitle);
			int finalColor = colorUserTitle;
			// Member names use the normal color only when resolveStatus is 1..4. Department rows
			// have no ucb and always keep it.
			if (ucb != null && (ucb.resolveStatus() <= 0 || ucb.resolveStatus() >= 5)) {
				finalColor = ContextCompat.getColor(TreeMemberAdapter.this.context, R.color.UserTitleGray);
			}
			nameView.setTextColor(finalColor);
			signView.setText(node.signature);
			// 关于复选框
			if (!opt) return;
			checkBox.setTag( node);
			checkBox.setChecked( node.checked);
		}
	}

	public class Node {
		public Bitmap avatar;
		public String name;
		public String signature;
		public int statusA;
		public int statusB;
		public int depth;
		public int sortIndex;
		public boolean checked;
		public boolean hasNew;
		public long uid;
		public String key;
		public boolean expanded;
		public int childCount;
		public int onlineCount;
		
		Node() {
			avatar = null;
			name = "";
			statusA = 0;
			statusB = 0;
			depth = 0;
			sortIndex = 0;
			checked = false;
			hasNew = false;
			uid = 0;
			key = "";
			expanded = false;
			childCount = 0;
			onlineCount = 0;
		}

		/**
		 * A member counts as online when either status is in 1..4.
		 */
		public boolean isOnline() {
			if (statusA > 0 && statusA < 0x05) return true;
			return statusB > 0 && statusB < 0x05;
		}

		/** 绑定 Department 数据到 Node */
		public void bindSession(int aDepth, Department session) {
			depth = aDepth;
			key = session.key;
			name = session.name;
			sortIndex = session.sortOrder;
			childCount = session.childCount;
			onlineCount = session.onlineCount;
		}

		/** 绑定 FileMeta + ContactInfo 数据到 Node */
		public void bindMember(int mDepth, FileMeta member, ContactInfo user) {
			depth = mDepth;
			key = member.path + ":" + member.size;
			uid = user.userId;
			name = user.describe(false);
			sortIndex = member.fileType;
			signature = user.firstName;
			statusA = user.primaryState;
			statusB = user.fallbackState;
		}
	}

	public void onCheckChanged(Node entry, boolean isChecked) {
		if (!checkable)
			return;

		entry.checked = isChecked;
		if (entry.uid == 0) {
			// 转换新选择的部门
			if (isChecked) {	selectedKeys.add(entry.key);
			} else {	selectedKeys.remove(entry.key);}
		} else {
			// 转换新选择的人员
			if (isChecked) {
				selectedUids.add(entry.uid);
			} else {
				selectedUids.remove(entry.uid);
			}
		}
		// MemberSelectActivity receives the adapter's own sets, not copies, and refreshing is then
		// left to it.
		if (this.context instanceof MemberSelectActivity) {
			((MemberSelectActivity) this.context).applySelection(selectedKeys, selectedUids);
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * The sets are cleared first, so false leaves both empty. Only rows in items are added, and
	 * department rows with an empty key are skipped.
	 */
	public void selectAll(boolean status) {
		selectedKeys.clear();
		selectedUids.clear();
		for (Object uuo : items) {
			Node entry = (Node) uuo;
			entry.checked = status;
			if (!status) {
				continue;
			}
			if (entry.uid != 0) {
				selectedUids.add(entry.uid);
				continue;
			}
			if (entry.key.length() > 0) {
				selectedKeys.add(entry.key);
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * This replaces the sets but leaves each row's checked flag as it was until syncCheckStates
	 * runs.
	 */
	public void restoreSelection(String org, String secondaryseq) {
		selectedKeys = Fun.splitToSet(org, ";");

		selectedUids = Fun.splitToLongSet(secondaryseq);
	}
	
	/**
	 * Expanded keys are gathered in list order, so a parent comes before its children. Expanding
	 * the parent first re-inserts the child rows so they can be found. Keys no longer present are
	 * dropped.
	 */
	public void rebuildKeepingExpanded() {
		ArrayList expands = new ArrayList();
		Iterator lstIterator = items.iterator();
		while (lstIterator.hasNext()) {
			Node node = (Node) lstIterator.next();
			if (node.expanded) {
				expands.add(node.key);
			}
		}
		rebuild();
		for (int i = 0; i < expands.size(); ++i) {
			for (int j = 0; j < items.size(); ++j) {
				Node node = (Node) items.get(j);
				String key = (String) expands.get(i);
				if (key.compareTo(node.key) != 0)
					continue;
				toggleExpand(j);
				break;
			}
		}
	}

	public boolean updateNewMark(long selectedUid) {
		Iterator itorItorLCNEE = items.iterator();
		do {
			if (!itorItorLCNEE.hasNext())
				break;
			Node node = (Node) itorItorLCNEE.next();
			if (node.uid == 0)
				continue;
			if (node.uid == selectedUid) {
				node.hasNew = app.notifier.hasNewMessage(selectedUid);
				notifyDataSetChanged();
				break;
			}
		} while (true);
		// This reports the notifier's pending state whether or not the uid was found in items.
		return app.notifier.hasPending();
	}

	/**
	 * This does not call notifyDataSetChanged.
	 */
	public void syncCheckStates() {
		Iterator iterator = items.iterator();
		do {
			if (!iterator.hasNext())
				break;
			Node nodeData = (Node) iterator.next();
			if (nodeData.uid != 0) {
				nodeData.checked = selectedUids.contains(nodeData.uid);
			} else {
				nodeData.checked = selectedKeys.contains(nodeData.key);
			}
		} while (true);
	}

	/**
	 * 成员状态变化时就地更新列表项，并在同级成员节点内按在线状态与排序号移动。
	 */
	public void updateMemberRank(long uid, int stateA, int stateB) {
		int found_position = -1;
		Node found_node = null;

		// 更新部门节点数据
		for (int i=0 ; i < items.size() ; i++) {
			Node node = (Node) items.get(i);
			if (node.uid != 0) continue;
			Department session = app.contactsLoader.getGroup(node.key);
			if (session != null) {
				node.bindSession(node.depth, session);
			}
		}

		// 查找目标成员节点
		boolean changed = false;
		// This uses the same 1..4 online range as Node.isOnline.
		boolean foundRankEligible = (stateA > 0 && stateA < 0x05) || (stateB > 0 && stateB < 0x05);
		for (int i = 0; i < items.size(); i++) {
			Node node = (Node) items.get(i);
			// Only the first row with this uid is updated and moved.
			if (node.uid == 0 || node.uid != uid) continue;
			if (node.statusA == stateA && node.statusB == stateB)
				break;
			node.statusA = stateA;
			node.statusB = stateB;
			found_position = i;
			found_node = node;
			changed = true;
			break;
		}
		if (!changed) {
			notifyDataSetChanged();
			return;
		}
		// 在线: 向前移动
		if (foundRankEligible) {
			int i = found_position - 1;
			// The row moves up past same-depth members until it reaches a department, a depth
			// change, or an online member with a smaller sortIndex.
			while (i >= 0) {
				Node neighbor = (Node) items.get(i);
				if (neighbor.depth != found_node.depth)
					break;
				if (neighbor.uid == 0)
					break;
				// 停在排序号更小的在线节点之后
				if (neighbor.isOnline() && neighbor.sortIndex < found_node.sortIndex)
					break;
				items.set(i, found_node);
				items.set(i+1, neighbor);
				found_position--;
				i--;
			}

		} else {
			// 离线: 向后移动
			int i = found_position + 1;
			// The scan stops at a department row or a depth change.
			while (i < items.size()) {
				Node neighbor = (Node) items.get(i);
				if (neighbor.depth != found_node.depth || neighbor.uid == 0)
					break;
				if (neighbor.isOnline() || neighbor.sortIndex < found_node.sortIndex) {
					items.set(i, found_node);
					items.set(found_position, neighbor);
					found_position = i;
				} else break;
				i++;
			}
		}
		notifyDataSetChanged();
	}

}
