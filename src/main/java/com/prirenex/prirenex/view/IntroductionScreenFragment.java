package com.prirenex.prirenex.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the introduction: a picture, a headline, a text and a button that moves on to the
 * next page. The page is built in code.
 */
public class IntroductionScreenFragment extends Fragment {
	private static final String HEADLINE = "headline";
	private static final String TEXT = "text";
	private static final String BUTTON_LABEL = "buttonLabel";
	private static final String DRAWABLE = "drawable";

	/**
	 * The values are kept in the arguments, so a page recreated by the FragmentManager shows them
	 * again.
	 */
	public static IntroductionScreenFragment newInstance(String headline, String text, String buttonLabel,
			int drawableRes) {
		IntroductionScreenFragment fragment = new IntroductionScreenFragment();
		Bundle args = new Bundle();
		args.putString(HEADLINE, headline);
		args.putString(TEXT, text);
		args.putString(BUTTON_LABEL, buttonLabel);
		args.putInt(DRAWABLE, drawableRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		int padding = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout page = new LinearLayout(getActivity());
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER_HORIZONTAL);
		page.setPadding(padding, padding, padding, padding);

		ImageView picture = new ImageView(getActivity());
		picture.setImageResource(args.getInt(DRAWABLE));
		page.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));

		TextView headline = new TextView(getActivity());
		headline.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		headline.setGravity(Gravity.CENTER);
		headline.setPadding(0, padding, 0, padding);
		headline.setText(args.getString(HEADLINE));
		page.addView(headline);

		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(args.getString(TEXT));
		page.addView(text);

		Button next = new Button(getActivity());
		next.setText(args.getString(BUTTON_LABEL));
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((IntroductionScreen) getActivity()).clickedNext();
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = padding;
		page.addView(next, buttonParams);
		return page;
	}
}
