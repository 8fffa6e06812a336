/*
 * Shows a titled list whose rows all come from SocialNetworkAdapter, built from the hosting
 * activity. The fragment holds no other state.
 */
package com.neusoft.carrefour.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.adapter.SocialNetworkAdapter;
import com.neusoft.carrefour.ui.view.Title;

/**
 * 社交网络：新浪微博账号的绑定与解除（由SocialNetworkAdapter处理）
 */
public class SocialNetworkFragment extends BaseFragment {

	private static final String TAG = "SocialNetworkFragment";
	private static final boolean LOG = false;

	private Title mTitle = null;
	private ListView mListView = null;
	private SocialNetworkAdapter mAdapter = null;

	public SocialNetworkFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.social_network_layout, container, false);

		mTitle = (Title) oView.findViewById(R.id.social_title_view);
		mTitle.setTitle(getString(R.string.social_network));
		mTitle.hidePromptButton();
		// The prompt button is hidden before the inherited setMenuButton wires the title, the same
		// order the message and settings screens use.
		setMenuButton(mTitle);

		mListView = (ListView) oView.findViewById(R.id.social_network_list_view);
		// The adapter gets the activity, not this fragment, so nothing here reacts to its rows.
		mAdapter = new SocialNetworkAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		return oView;
	}
}
