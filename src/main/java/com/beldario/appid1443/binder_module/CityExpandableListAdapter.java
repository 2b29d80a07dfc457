/*
 * Feeds an ExpandableListView from two parallel lists. groups holds one map per group, and its
 * "groupName" is shown. children holds, at the same index, the list of city maps whose "cityName"
 * is shown under that group. Group and child rows inflate the same item layout and reuse
 * convertView when one is given. Group count comes from groups while child lookups go through
 * children, so children needs an entry for every group position.
 */
package com.beldario.appid1443.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.R;

import java.util.ArrayList;
import java.util.Map;

public class CityExpandableListAdapter extends BaseExpandableListAdapter {

    Context context;
    /**
     * Each map is read only for its "groupName" key.
     */
    ArrayList<Map<String, String>> groups;
    /**
     * Indexed first by group position, then by child position; each inner map is read for its
     * "cityName" key.
     */
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> regionList;

    public CityExpandableListAdapter(Context context, ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> children, ArrayList<Map<String, String>> regionList) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.regionList = regionList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, in line with hasStableIds returning false, so they do not
        // follow items across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View row = convertView;
        // A new row is inflated only when the list has no recycled one to pass in; otherwise the
        // old row is rebound with this child's text.
        if (row == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            row = mInflater.inflate(R.layout.standart_listview_item, parent, false);
        }


        TextView text = (TextView) row.findViewById(R.id.standart_listview_item_text);

        ArrayList<Map<String, String>> childs = children.get(groupPosition);

        text.setText(childs.get(childPosition).get("cityName"));
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group's child count is the size of its inner list, so a group with an empty list
        // expands to nothing.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return children.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count is taken from groups, not from children.
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            row = mInflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView text = (TextView) row.findViewById(R.id.standart_listview_item_text);
        text.setText(groups.get(groupPosition).get("groupName"));
        ImageView icon = (ImageView) row.findViewById(R.id.standart_listview_item_icon);
        // The icon is made visible on every group row, and its image switches with isExpanded.
        icon.setVisibility(row.VISIBLE);
        if (isExpanded) {
            icon.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }

        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
