/*
 * Supplies a fragment pager with one PageFragment per page reported by
 * MainActivity.appInfoPageAdapter. It keeps the live fragments so refreshContent can tell their
 * grid adapters to redraw. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
 * drops and recreates every page, which picks up a changed page count.
 */
package xtv.launcher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import xtvapps.launcher.R;

public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Holds the fragments created by getItem and not yet destroyed; refreshContent walks this
	 * list.
	 */
	private final List<PageFragment> fragments = new ArrayList<PageFragment>();

	public ApplicationsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return MainActivity.appInfoPageAdapter.getPageCount();
	}

	@Override
	public Fragment getItem(int position) {
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putInt("page", position);
		fragment.setArguments(args);
		fragments.add(fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(object);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void refreshContent() {
		for (PageFragment fragment : fragments) {
			// adapter stays null until the fragment's view has been created.
			if (fragment.adapter != null) {
				fragment.adapter.notifyDataSetChanged();
			}
		}
	}

	public static class PageFragment extends Fragment {
		ApplicationsGridAdapter adapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			GridView grid = (GridView) inflater.inflate(R.layout.page, container, false);
			// The page index stored in the arguments by getItem selects which slice of apps this
			// grid shows.
			adapter = new ApplicationsGridAdapter(getActivity(), MainActivity.appInfoPageAdapter.getPage(getArguments().getInt("page")));
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(adapter);
			grid.setOnItemLongClickListener(adapter);
			return grid;
		}
	}
}
