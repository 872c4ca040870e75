/*
 * Backs a department picker list whose first row is either the current parent department or, at
 * the top level, the organization name, followed by one row per child department. setDepartments
 * must be called before the list is shown, because getView reads the selection set and department
 * list it stores. Checkbox taps add department ids to or remove them from the caller's set
 * directly. For each child row, a Job submitted to UIThreadPool counts its sub-departments in run
 * and applies the result in onPostRun. Only rows that have children get the drill-down hint and a
 * click that calls the listener.
 */
package com.privalio.ui.organization.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * 显示部门列表
 */
public class ChooseDepartmentAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Department> departmentList;
	/**
	 * Held by reference, not copied, so every checkbox toggle changes the caller's set in place.
	 */
	private HashSet<Long> selectDepartmentIDs;
	private IChangeDepartListener listener;
	/**
	 * Department shown in row 0; a value of 0 or less means the top level, where the organization
	 * name is shown with no checkbox.
	 */
	private long parentID ;

	public ChooseDepartmentAdapter(Context context) {
		this.context = context;
	}

	public void setDepartments(long depID, ArrayList<Department> departmentList,HashSet<Long> selectDepartmentIDs) {
		this.parentID=depID;
		// The adapter copies the passed list into its own; when CommonUtil.isValid rejects the
		// input, the copy stays empty.
		this.departmentList = new ArrayList<Department>();
		this.selectDepartmentIDs = selectDepartmentIDs;
		if (CommonUtil.isValid(departmentList)) {
			this.departmentList.addAll(departmentList);
		}
	}

	public void setListener(IChangeDepartListener listener) {
		this.listener = listener;
	}

	public int getCount() {
		// One extra row holds the header at position 0, so 3 departments give 4 rows; an invalid
		// list gives 0 rows, which also hides the header.
		return CommonUtil.isValid(departmentList) ? (departmentList.size() + 1)
				: 0;
	}

	public Object getItem(int position) {
		// Positions are shifted by one, so position 1 maps to department index 0 and the header
		// row yields null.
		return CommonUtil.isValid(departmentList) && position > 0 ? departmentList
				.get(position - 1) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view with no ViewHolder tag cannot be reused, so a fresh one is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = View.inflate(context,
					R.layout.department_select_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The view may be recycled from another row, so icons and click listeners are reset before
		// binding.
		holder.init(convertView);
		// Cleared before binding so a pending Job from this view's previous row sees a mismatch
		// and does nothing.
		holder.boundDep = null;
		if (position == 0) {
			if (parentID > 0) {
				final Department dep =  DepartmentPool.getInstance()
						.getDepartmentById(parentID);
				holder.itemName.setText(dep.getName());
				holder.itemSelect.setVisibility(View.VISIBLE);
				holder.itemSubTip.setVisibility(View.GONE);
				if (selectDepartmentIDs.contains(parentID)) {
					holder.itemSelect.setChecked(true);
				} else {
					holder.itemSelect.setChecked(false);
				}
				// Tapping the select area toggles the parent department itself in the selection
				// set.
				holder.itemSelectLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						updateCheckBox(holder.itemSelect, parentID);
					}

				});
			} else {
				// At the top level there is nothing to select, so the checkbox is hidden and the
				// tip shows the organization label.
				holder.itemSubTip.setVisibility(View.VISIBLE);
				// 顶级节点显示组织架构
				holder.itemSubTip.setText("组织架构");
				holder.itemName.setText(OrgPool.getInstance()
						.getCurrentOrganization().getName());
				holder.itemSelect.setVisibility(View.GONE);
			}

			holder.parentIcon.setVisibility(View.VISIBLE);

		} else if (position - 1 < departmentList.size()) {
			final Department dep = departmentList.get(position - 1);
			holder.boundDep = dep;
			holder.childIcon.setVisibility(View.VISIBLE);
			holder.itemName.setText(dep.getName());
			holder.itemSelect.setVisibility(View.VISIBLE);

			if (selectDepartmentIDs.contains(dep.getId())) {
				holder.itemSelect.setChecked(true);
			} else {
				holder.itemSelect.setChecked(false);
			}
			// childCount is written in run and read in onPostRun, which decides the tip, the
			// drill-down click and the checkbox click.
			Job subLoad = new Job() {
				int childCount = 0;

				@Override
				protected void run() {
					childCount = DepartmentPool.getInstance()
							.getSubDepartment(
									OrgPool.getInstance().getCurrentOrgID(),
									dep.getId()).size();
				}

				@Override
				protected void onPostRun() {
					// The holder was rebound to another department while the count was pending, so
					// this result belongs to a different row.
					if (holder.boundDep != dep) {
						return;
					}
					if (childCount > 0) {
						holder.itemSubTip.setText(holder.subTipHint);
						holder.itemSubTip.setVisibility(View.VISIBLE);

						// Only departments with sub-departments can be opened; the listener
						// receives the child id to navigate into.
						holder.contentLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (listener != null) {
									listener.changeToDepartment(dep.getId());
								}
							}
						});

						holder.itemSelectLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								updateCheckBox(holder.itemSelect, dep.getId());
							}
						});

					} else {
						// Leaf departments get only the checkbox toggle, with no drill-down click.
						holder.itemSubTip.setVisibility(View.GONE);
						holder.itemSelectLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								updateCheckBox(holder.itemSelect, dep.getId());
							}
						});
					}
				}
			};
			UIThreadPool.submit(subLoad);

		}
		return convertView;
	}

	/**
	 * 更新选中box状态
	 */
	private void updateCheckBox(CheckBox cb, long depID) {
		// The box and the set are flipped together so the displayed state always matches
		// membership.
		if (cb.isChecked()) {
			cb.setChecked(false);
			selectDepartmentIDs.remove(depID);
		} else {
			cb.setChecked(true);
			selectDepartmentIDs.add(depID);
		}
	}

	public interface IChangeDepartListener {
		void changeToDepartment(long depID);
	}

	class ViewHolder {

		ImageView parentIcon;
		ImageView childIcon;
		TextView itemName;
		TextView itemSubTip;
		CheckBox itemSelect;
		LinearLayout contentLayout;
		RelativeLayout itemSelectLayout;
		CharSequence subTipHint;
		Department boundDep;

		public ViewHolder(View convertView) {

			parentIcon = (ImageView) convertView
					.findViewById(R.id.parent_icon);
			childIcon = (ImageView) convertView
					.findViewById(R.id.child_icon);

			itemName = (TextView) convertView
					.findViewById(R.id.contact_item_name);
			itemSubTip = (TextView) convertView
					.findViewById(R.id.sub_department_tip);
			// The layout's original tip text is saved here so child rows can restore it after row
			// 0 has overwritten it with the organization label.
			subTipHint = itemSubTip.getText();
			itemSelect = (CheckBox) convertView
					.findViewById(R.id.checkbox);

			contentLayout = (LinearLayout) convertView
					.findViewById(R.id.content_layout);
			itemSelectLayout = (RelativeLayout) convertView
					.findViewById(R.id.checkbox_layout);
		}

		/**
		 * Leaves text and checkbox state untouched, because every branch of getView sets those
		 * itself.
		 */
		private void init(View v) {
			parentIcon.setVisibility(View.GONE);
			childIcon.setVisibility(View.GONE);

			v.setOnClickListener(null);
			contentLayout.setOnClickListener(null);
			itemSelectLayout.setOnClickListener(null);
		}

	}
}
