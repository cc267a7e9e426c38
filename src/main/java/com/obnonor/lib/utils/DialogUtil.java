/*
 * Builds and shows Android AlertDialogs from either literal strings or resource ids. The show and
 * alert methods only pick a build overload and then call Builder.show(), which creates and
 * displays the dialog, while build returns the configured Builder so the caller can adjust it
 * first. The shorter build overloads funnel into three full ones, and a second button is left out
 * by passing null text or an id of zero or less, conventionally -1.
 */
package com.obnonor.lib.utils;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources.NotFoundException;
import android.view.View;

public class DialogUtil {
	
	/**
	 * Message-only dialog with no title or custom view; a null optionB leaves just the positive
	 * button.
	 */
	public final static AlertDialog show(Context context,
			String message, String optionA, OnClickListener optionAOnClickListener,
			String optionB, OnClickListener optionBOnClickListener) {
		Builder builder = build(context, message, optionA, optionAOnClickListener, optionB, optionBOnClickListener);
		return builder.show();
	}

	public final static AlertDialog show(Context context, String title,
			String message, View view, String optionA, OnClickListener optionAOnClickListener,
			String optionB, OnClickListener optionBOnClickListener) {
		Builder builder = build(context, title, message, view, optionA, optionAOnClickListener, optionB, optionBOnClickListener);
		return builder.show();
	}

	/**
	 * Title and view are set only when non-null, the message is always set, optionA always becomes
	 * the positive button, and optionB becomes the negative button only when its text is non-null.
	 */
	public final static AlertDialog.Builder build(Context context, String title,
			String message, View view, String optionA, OnClickListener optionAOnClickListener,
			String optionB, OnClickListener optionBOnClickListener) {
		Builder builder = new Builder(context);
		if(title!=null)
			builder.setTitle(title);
		if(view!=null)
			builder.setView(view);
		builder.setMessage(message);
		builder.setPositiveButton(optionA, optionAOnClickListener);
		if (optionB != null)
			builder.setNegativeButton(optionB, optionBOnClickListener);
		return builder;
	}

	public final static AlertDialog.Builder build(Context context, String message,
			String optionA, OnClickListener optionAOnClickListener, String optionB,
			OnClickListener optionBOnClickListener) {
		// Null title and view leave a dialog with only a message and its buttons.
		return build(context, null, message, null, optionA, optionAOnClickListener, optionB, optionBOnClickListener);
	}

	public final static AlertDialog show(Context context, String title,
			int messageId, int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		Builder builder = build(context, title, messageId, null, optionAId, optionAOnClickListener, optionBId, optionBOnClickListener);
		return builder.show();
	}

	public final static AlertDialog show(Context context, String title,
			int messageId, View view, int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		Builder builder = build(context, title, messageId, view, optionAId, optionAOnClickListener, optionBId, optionBOnClickListener);
		return builder.show();
	}

	public final static Builder build(Context context, int messageId,
			int optionAId, OnClickListener optionAOnClickListener) {
		// The -1 literal is an int, so this resolves to the titleId overload below, where -1 fails
		// both > 0 checks: no title and no negative button, leaving one positive button.
		return build(context, -1, messageId, null, optionAId, optionAOnClickListener, -1, null);
	}

	public final static Builder build(Context context, int messageId,
			int optionAId, OnClickListener optionAOnClickListener, int optionBId,
			OnClickListener optionBOnClickListener) {
		return build(context, -1, messageId, null, optionAId, optionAOnClickListener, optionBId, optionBOnClickListener);
	}

	/**
	 * Unlike the titleId overload, this one sets the message id unconditionally; optionBId must be
	 * greater than zero to add a negative button, so -1 or 0 gives a one-button dialog.
	 */
	public final static Builder build(Context context, String title,
			int messageId, View view, int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		Builder builder = new Builder(context);
		if(title!=null)
			builder.setTitle(title);
		if(view!=null)
			builder.setView(view);
		builder.setMessage(messageId);
		builder.setPositiveButton(optionAId, optionAOnClickListener);
		if (optionBId > 0)
			builder.setNegativeButton(optionBId, optionBOnClickListener);
		return builder;
	}

	/**
	 * Every id except optionAId is optional here: titleId and messageId are applied only when
	 * greater than zero, so passing -1 for the message yields a dialog holding just a view and
	 * buttons.
	 */
	public final static Builder build(Context context, int titleId, int messageId,
			View view, int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		Builder builder = new Builder(context);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		if (messageId > 0)
			builder.setMessage(messageId);
		if(view!=null)
			builder.setView(view);
		builder.setPositiveButton(optionAId, optionAOnClickListener);
		if (optionBId > 0)
			builder.setNegativeButton(optionBId, optionBOnClickListener);
		return builder;
	}

	public final static AlertDialog show(Context context, int messageId,
			int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		// Goes through the two-button build overload, so this dialog never has a title.
		Builder builder = build(context, messageId, optionAId, optionAOnClickListener, optionBId, optionBOnClickListener);
		return builder.show();
	}

	public final static AlertDialog show(Context context, int titleId, int messageId,
			int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		Builder builder = build(context, titleId, messageId, null, optionAId, optionAOnClickListener, optionBId, optionBOnClickListener);
		return builder.show();
	}

	public final static AlertDialog show(Context context, int titleId, int messageId,
			View view, int optionAId, OnClickListener optionAOnClickListener,
			int optionBId, OnClickListener optionBOnClickListener) {
		Builder builder = build(context, titleId, messageId, view, optionAId, optionAOnClickListener, optionBId, optionBOnClickListener);
		return builder.show();
	}

	public final static AlertDialog alert(Context context, int messageId,
			int optionAId, OnClickListener optionAOnClickListener) {
		// -1 as the second id makes build skip the negative button.
		return show(context, messageId, optionAId, optionAOnClickListener, -1, null);
	}

	public final static AlertDialog alert(Context context, String message,
			String optionString, OnClickListener optionAOnClickListener) {
		// Null second text and listener make build skip the negative button.
		return show(context, message, optionString, optionAOnClickListener, null, null);
	}

	public final static AlertDialog alert(Context context, String message,
			String optionString) {
		// The button has no listener; an AlertDialog button still dismisses the dialog when
		// tapped.
		return alert(context, message, optionString, null);
	}

	/**
	 * Shows an alert whose button text is looked up from a string resource.
	 * Returns null if the resource is not found.
	 */
	public final static AlertDialog alert(Context context, String message,
			int optionId) {
		AlertDialog alertDialog = null;
		try {
			// Resolving the text before building means a missing id is caught here and no dialog
			// is shown.
			String optionString = context.getResources().getString(optionId);
			alertDialog = alert(context, message, optionString, null);
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
		return alertDialog;
	}

	public final static AlertDialog alert(Context context, int messageId, int optionId) {
		// Both ids go straight to the builder unresolved, and -1 leaves out the negative button.
		return show(context, messageId, optionId, null, -1, null);
	}
	
}
