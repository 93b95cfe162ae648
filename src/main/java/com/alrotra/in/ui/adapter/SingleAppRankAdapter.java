/*
 * Adds rank badges to the app rows built by AppListAdapter. getView lets the parent build each
 * row, then binds a rank holder kept on the row under its own tag. A single row gets one rank,
 * while a row of view type 1 holds two apps and gets two. bindRank decides for each item position
 * whether to show the first-place icon or a number.
 */
package com.alrotra.in.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotra.in.R;

public class SingleAppRankAdapter extends AppListAdapter {

	public SingleAppRankAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View type 1 marks a row holding two apps; any other type is a single app.
		final int type = getItemViewType(position);
		switch (type) {
		case 1:
			return bindPairRankItem(position, convertView, parent);
		default:
			return bindSingleRankItem(position, convertView, parent);
		}
	}

	@Override
	protected int getItemLayout() {
		return R.layout.list_single_app_rank_item;
	}

	private View bindSingleRankItem(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);

		// The holder is created once per row view and kept under list_viewholder_sub_tag, so a
		// recycled row reuses its holder and skips the view lookups.
		RankViewHolder holder = (RankViewHolder) convertView.getTag(R.id.list_viewholder_sub_tag);
		if (holder == null) {
			holder = new RankViewHolder();
			RankViewHolder.bindViews(convertView, holder);// 绑定
			convertView.setTag(R.id.list_viewholder_sub_tag, holder);
		}
		RankViewHolder.bindRank(position, holder);

		return convertView;
	}

	private View bindPairRankItem(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);

		PairViewHolder holder = (PairViewHolder) convertView.getTag(R.id.list_viewholder_sub_tag);
		if (holder == null) {
			holder = new PairViewHolder();
			PairViewHolder.bindChildViews(convertView, holder);
			convertView.setTag(R.id.list_viewholder_sub_tag, holder);
		}
		PairViewHolder.bindRanks(position, holder);

		return convertView;
	}

	private static class PairViewHolder {
		public RankViewHolder leftHolder = new RankViewHolder();
		public RankViewHolder rightHolder = new RankViewHolder();

		public static void bindChildViews(View convertView, PairViewHolder holder) {
			final View leftChild = convertView.findViewById(R.id.app_left);
			RankViewHolder.bindViews(leftChild, holder.leftHolder);
			final View rightChild = convertView.findViewById(R.id.app_right);
			RankViewHolder.bindViews(rightChild, holder.rightHolder);
		}

		public static void bindRanks(int position, PairViewHolder holder) {
			// Row p shows items 2p and 2p+1; for example, row 1 shows ranks 3 and 4.
			RankViewHolder.bindRank(position * 2, holder.leftHolder);
			RankViewHolder.bindRank(position * 2 + 1, holder.rightHolder);
		}

	}

	private static class RankViewHolder {
		private ImageView rankFirstIcon;
		private TextView rankOtherText;

		public static void bindViews(View convertView, RankViewHolder holder) {
			holder.rankFirstIcon = (ImageView) convertView.findViewById(R.id.iv_rankfirst);// 排名第一
			holder.rankOtherText = (TextView) convertView.findViewById(R.id.tv_rankother);// 排名第二、第三以及自然排名文本
		}

		public static void bindRank(int position, RankViewHolder holder) {
			// Both views' visibility is set on every bind, because a recycled row may still show
			// the other view. Position 0 shows the icon, and positions 1 and 2 show 2 and 3, each
			// in its own color. Any later position shows position + 1 in a third color; for
			// example, position 9 shows 10.
			if (position == 0) {
				holder.rankFirstIcon.setVisibility(View.VISIBLE);
				holder.rankOtherText.setVisibility(View.GONE);
			} else {
				holder.rankFirstIcon.setVisibility(View.GONE);
				holder.rankOtherText.setVisibility(View.VISIBLE);
				if (position == 1) {
					holder.rankOtherText.setText("2");
					holder.rankOtherText.setTextColor(ColorStateList.valueOf(0xFFFF728A));
				} else if (position == 2) {
					holder.rankOtherText.setText("3");
					holder.rankOtherText.setTextColor(ColorStateList.valueOf(0xFFF7C400));
				} else {
					holder.rankOtherText.setText(String.valueOf((position + 1)));
					holder.rankOtherText.setTextColor(ColorStateList.valueOf(0xFF333333));
				}
			}
		}

	}

}
