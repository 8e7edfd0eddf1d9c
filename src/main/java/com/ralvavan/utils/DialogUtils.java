/*
 * Builds and shows AlertDialogs: an HTML page in a WebView, a message with an OK button, and a
 * question whose answer or cancellation reaches a SimpleQuestionListener along with a caller tag.
 * The message dialog is built on the UI thread when the context is an Activity, while the question
 * dialogs are built on the calling thread and returned so callers can adjust the window. Touching
 * outside cancels each dialog.
 */
package com.ralvavan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.IOException;

public class DialogUtils
{

	/**
	 * Create and Show a AlertDialog with a WebView inside, loading the Html from a raw resource
	 * 
	 * @param context
	 *            : The context of the application
	 * @param title
	 * @param resourceId
	 *            : The resource id of the html file
	 * @throws IOException
	 */
	public static void createHTMLDialog(Context context, String title, int resourceId) throws IOException
	{
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(context);

		WebView wv = new WebView(context);

		// Any IOException from reading the resource propagates before a dialog is built or shown.
		String htmlString = ResourceUtils.loadRawResourceString(context.getResources(), resourceId);

		wv.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);

		dbuilder.setView(wv);
		dbuilder.setTitle(title);

		// A null listener still closes the dialog, since AlertDialog buttons dismiss it by
		// default.
		dbuilder.setPositiveButton("OK", null);

		Dialog d = dbuilder.show();
		d.setCanceledOnTouchOutside(true);
	}

	public static void showSimpleDialog(final Context context, final int iconRessourceID, final String title, final String message, final Runnable onCloseRunnable)
	{
		// Building is wrapped in a Runnable so it can move onto the UI thread when the context is
		// an Activity; any other context builds the dialog on the caller's thread.
		Runnable dialogRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setIcon(iconRessourceID);

				if (title != null)
					dialogBuilder.setTitle(title);

				dialogBuilder.setMessage(message);

				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK dismisses rather than cancels, so the cancel listener below does not
						// also fire and the close callback runs once.
						dialog.dismiss();

						if (onCloseRunnable != null)
						{
							if (context instanceof Activity)
								((Activity)context).runOnUiThread(onCloseRunnable);
							else
								onCloseRunnable.run();

					}
					}
				});

				// Back presses and touches outside cancel the dialog, and this path runs the same
				// close callback as OK.
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{

						if (onCloseRunnable != null)
						{
							if (context instanceof Activity)
								((Activity)context).runOnUiThread(onCloseRunnable);
							else
								onCloseRunnable.run();

						}
					}
				});

				Dialog d = dialogBuilder.show();

				d.setCanceledOnTouchOutside(true);

			}
		};

		if (context instanceof Activity)
			((Activity)context).runOnUiThread(dialogRunnable);
		else
			dialogRunnable.run();

	}

	// Alert Dial , Simple Question.

	public interface SimpleQuestionListener
	{
		public void dialogResponse(boolean answer, Object usrTag);

		public void dialogCancelled(Object usrTag);
	}

	public static AlertDialog showSimpleQuestionDial(final Context c, int iconRessourceID, String title, String question, String positive, String negative, final SimpleQuestionListener listener, final Object tag)
	{

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
		dialogBuilder.setCancelable(true);
		// Passing -1 leaves the dialog without an icon.
		if (iconRessourceID != -1)
			dialogBuilder.setIcon(iconRessourceID);
		dialogBuilder.setTitle(title);

		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (listener != null)
					listener.dialogCancelled(tag);
			}
		});

		// A non-null question becomes the message; otherwise the tag must be a View, which becomes
		// the body, and if neither holds the call throws before anything is shown.
		if (question != null)
		{
			dialogBuilder.setMessage(question);
		}
		else if (tag instanceof View)
		{
			dialogBuilder.setView((View)tag);
		}
		else
			throw new RuntimeException("Couldn't determine appropriate content for SimpleQuestionDial  (question == null and userTag not instanceof View)");

		// Without a negative label only the positive button exists, so a refusal can arrive only
		// as a cancellation.
		if (negative != null)
		{

			dialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();

					if (listener != null)
						listener.dialogResponse(false, tag);

				}
			});
		}

		dialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				if (listener != null)
					listener.dialogResponse(true, tag);

			}
		});


		AlertDialog d = dialogBuilder.show();
		d.setCanceledOnTouchOutside(true);

		return d;
	}

	/**
	 * The tag is null here, so question must be non-null or the call throws RuntimeException.
	 */
	public static void showSimpleQuestionDial(final Context c, int iconRessourceID, String title, String question, String positive, String negative, final SimpleQuestionListener listener)
	{
		showSimpleQuestionDial(c, iconRessourceID, title, question, positive, negative, listener, null);
	}

	public static void metaDataDialogue(Context context, View view, String title, String positive, String negative, SimpleQuestionListener listener)
	{

		// The view travels as the tag, so it becomes the dialog body and is handed back to the
		// listener as usrTag.
		AlertDialog d = showSimpleQuestionDial(context, -1, title, null, positive, negative, listener, view);

		Window window = d.getWindow();
		// The window resizes when the soft keyboard opens, keeping input fields in the view
		// visible.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

}
