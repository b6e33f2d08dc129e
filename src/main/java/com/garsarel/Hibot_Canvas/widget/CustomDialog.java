/*
 * Builds a title, message and button dialog entirely in code, with no layout resource: the Builder
 * collects texts, listeners and cancelability, and create() turns them into a new CustomDialog
 * with a white rounded card inside a transparent window. Texts and buttons use
 * AppApplication.Fonttype when it is set. The int overloads resolve string resources at once, so a
 * later call with the same role overwrites the earlier text. create() reads the builder's fields
 * at the time it is called, so setters must come before it, and each call produces a separate
 * dialog.
 */
package com.garsarel.Hibot_Canvas.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.application.AppApplication;

/**
 * The app's question dialog: a title, a message and up to two buttons, laid out in code. The
 * positive button sits on the left, the negative one on the right; a button without text is not
 * shown. A button's listener gets the dialog and the button's which, and dismisses the dialog
 * itself.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		/**
		 * Defaults to true, so back or an outside tap closes the dialog unless
		 * setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The resource id is resolved immediately through context.getString; an unknown id throws
		 * there, not in create().
		 */
		public Builder setTitle(int title) {
			return setTitle(context.getString(title));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			return setMessage(context.getString(message));
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(text), listener);
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// Must run before setContentView below, because Android refuses window features once
			// content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(cancelable);
			// Sizes are given in dp and scaled here; at a density of 2.0 the padding becomes 32 px
			// and the bottom padding 16 px.
			float density = context.getResources().getDisplayMetrics().density;
			int padding = (int) (16 * density);

			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(padding, padding, padding, padding / 2);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.WHITE);
			background.setCornerRadius(8 * density);
			content.setBackgroundDrawable(background);

			// A null title adds no view at all; an empty string still adds an empty bold line.
			if (title != null) {
				TextView titleView = createText(18, Color.BLACK);
				titleView.setText(title);
				titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
				content.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (message != null) {
				TextView messageView = createText(16, Color.DKGRAY);
				messageView.setText(message);
				// The message gets the same vertical padding as the card, which separates it from
				// the title above and the buttons below.
				messageView.setPadding(0, padding, 0, padding);
				content.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// The call order fixes the layout: the positive button is added first, so it sits on
			// the left.
			addButton(buttons, dialog, positiveButtonText, positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			addButton(buttons, dialog, negativeButtonText, negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			// The button row is added even if both texts are null; it is then empty and takes no
			// height.
			content.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.setContentView(content);
			Window window = dialog.getWindow();
			// Without a transparent window background, the default dialog frame would show around
			// the rounded white card.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The dialog is 80% of the screen width; on a screen 1080 px wide that is 864 px,
			// while the height follows the content.
			window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			return dialog;
		}

		/**
		 * setTextSize(float) reads the value as sp, so 18 and 16 scale with the user's font
		 * setting.
		 */
		private TextView createText(float sizeSp, int color) {
			TextView textView = new TextView(context);
			textView.setTextSize(sizeSp);
			textView.setTextColor(color);
			textView.setGravity(Gravity.CENTER);
			if (AppApplication.Fonttype != null) {
				textView.setTypeface(AppApplication.Fonttype);
			}
			return textView;
		}

		private void addButton(LinearLayout buttons, final CustomDialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text means that role gets no button, which is how a one-button dialog is
			// made.
			if (text == null) {
				return;
			}
			Button button = new Button(context);
			button.setText(text);
			if (AppApplication.Fonttype != null) {
				button.setTypeface(AppApplication.Fonttype);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing here dismisses the dialog; with a null listener a tap does nothing
					// and the dialog stays open.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
			// A width of 0 with weight 1 gives each button an equal share of the row; a single
			// button fills it.
			buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
