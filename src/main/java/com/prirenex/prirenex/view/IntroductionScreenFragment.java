package com.prirenex.prirenex.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenex.prirenex.R;

/**
 * One page of the introduction: a picture, a headline, a text and a button that moves on to the
 * next page.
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
		View page = inflater.inflate(R.layout.introduction_fragment, container, false);
		((TextView) page.findViewById(R.id.intro_headline)).setText(args.getString(HEADLINE));
		((TextView) page.findViewById(R.id.intro_text)).setText(args.getString(TEXT));
		((ImageView) page.findViewById(R.id.intro_image)).setImageResource(args.getInt(DRAWABLE));

		Button next = (Button) page.findViewById(R.id.intro_button);
		next.setText(args.getString(BUTTON_LABEL));
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((IntroductionScreen) getActivity()).clickedNext();
			}
		});
		return page;
	}
}
