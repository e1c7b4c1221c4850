/*
 * Adds script functions for opening an app's store page, buying an in-app item, reading the
 * purchase state and showing a dialog, on top of the base message engine. The dialog function
 * builds its images and buttons from script lists, asks the subclass to create the AlertDialog,
 * and blocks the script until it is dismissed. Stored messages are found by id, and a fresh record
 * is returned when none is stored.
 */
package tiny.lib.wmsg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.UnitConverter;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.script.ScriptParser;

public abstract class SimpleWebMessage extends AbsWebMessage
{
	@Override
	public String baseUrl()
	{
		// The package name in the path keeps each app's messages separate. The server itself is
		// the "base_url" setting of the "wmsg" preferences when one is set.
		return BackgroundExecutor.getContext().getSharedPreferences("wmsg", Context.MODE_PRIVATE)
				.getString("base_url", "https://messages.example/msg/")+BackgroundExecutor.getPackageName();
	}

	@Override
	protected void defineFunctions(ScriptParser engine)
	{
		engine.addFunction("showMarket", new ScriptParser.NamedFunction("package") {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				String pkg=(String)arguments.getTypedValue("package");
				// Returns true even when no package is given, so the script continues either way.
				if (StringUtils.isNotEmpty(pkg)) IntentUtils.openMarket(pkg);
				return true;
			}
		});

		engine.addFunction("buyInApp", new ScriptParser.NamedFunction() {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				// The item id is the first positional argument, or null if absent; buyInApp does
				// nothing unless overridden.
				String id=arguments.getAtOr(0, null);
				buyInApp(id);

				return true;
			}
		});

		engine.addFunction("$purchased", new ScriptParser.ReadOnlyValue() {
			@Override
			public Object get()
			{
				return isPurchased();
			}
		});

		engine.addFunction("dialog", new ScriptParser.NamedFunction("title", "text", "image_title_left", "image_title_right", "buttons") {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				final CharSequence title=(CharSequence)arguments.getTypedValue("title");
				final CharSequence text=(CharSequence)arguments.getTypedValue("text");
				final DialogImage leftImage=new DialogImage(arguments.getTypedValue("image_title_left"));
				final DialogImage rightImage=new DialogImage(arguments.getTypedValue("image_title_right"));

				// buttons maps "positive", "negative" and "neutral" to lists read by DialogButton;
				// missing keys add nothing, so buttonList holds zero to three entries in that
				// order.
				final Map buttons=arguments.getValueOr("buttons", new HashMap());
				final List<DialogButton> buttonList=new ArrayList<DialogButton>();
				if (buttons.get("positive")!=null) buttonList.add(new DialogButton(buttons.get("positive")));
				if (buttons.get("negative")!=null) buttonList.add(new DialogButton(buttons.get("negative")));
				if (buttons.get("neutral")!=null) buttonList.add(new DialogButton(buttons.get("neutral")));

				// blocks the script until the dialog is dismissed
				final CountDownLatch dialogLatch=new CountDownLatch(1);

				// The dialog is built inside the posted runnable, while this thread waits on the
				// latch below.
				BackgroundExecutor.post(new Runnable() {
					@Override
					public void run()
					{
						final AlertDialog dialog=createDialog(title, text, leftImage, rightImage, buttonList, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (DialogInterface.BUTTON_POSITIVE==which)
								{
									// Each dialog button is mapped to the buttonList entry at
									// index 0, 1 or 2, and its action value is evaluated on click.
									if (buttonList.get(0).action!=null) buttonList.get(0).action.get();
								}
								else if (DialogInterface.BUTTON_NEGATIVE==which)
								{
									if (buttonList.get(1).action!=null) buttonList.get(1).action.get();
								}
								else if (DialogInterface.BUTTON_NEUTRAL==which)
								{
									if (buttonList.get(2).action!=null) buttonList.get(2).action.get();
								}
							}
						});

						if (dialog!=null)
						{
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(false);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface)
								{
									// Dismissal, by button or back key, releases the waiting
									// script thread.
									dialogLatch.countDown();
								}
							});
							dialog.show();
						}
						else
						{
							AppLog.warn(TAG, "run(): dialog = null");
							// Without a dialog the latch is released at once, so the script does
							// not wait forever.
							dialogLatch.countDown();
						}
					}
				});

				try
				{
					dialogLatch.await();
				}
				catch (InterruptedException e)
				{
					// On interrupt the wait ends and the function still returns true.
					AppLog.error("Error", e);
				}
				return true;
			}
		});
	}

	protected abstract AlertDialog createDialog(CharSequence title, CharSequence text, DialogImage leftImage, DialogImage rightImage, List<DialogButton> buttons, DialogInterface.OnClickListener listener);

	@Override
	public WebMessageStore getMessage(long messageId)
	{
		// The fresh record is not saved here; it carries only the requested id.
		WebMessageStore message=(WebMessageStore)PersistentQueries.query(WebMessageStore.class).where("messageId = ?", messageId).first();
		if (message==null)
		{
			message=new WebMessageStore();
			message.messageId=messageId;
		}
		return message;
	}

	protected abstract boolean isPurchased();

	protected void buyInApp(String id) { }

	/**
	 * Reads positional script values: index 0 is the image file, 1 the width and 2 the height, in
	 * dp.
	 */
	public static class DialogImage extends ScriptParser.ParamHolder
	{
		public DialogImage(Object list)
		{
			super(list);
		}

		@ScriptParser.Param(index=0)
		public File file;

		@ScriptParser.Param(index=1)
		public int width;

		@ScriptParser.Param(index=2)
		public int height;
	}

	/**
	 * Index 0 is the button label and index 1 an optional action value evaluated when the button
	 * is clicked.
	 */
	public static class DialogButton extends ScriptParser.ParamHolder
	{
		public DialogButton(Object list)
		{
			super(list);
		}

		@ScriptParser.Param(index=0)
		public CharSequence label;

		@ScriptParser.Param(index=1)
		public ScriptParser.Value action;
	}

	protected void wrapImage(View view, DialogImage image)
	{
		// Nothing is changed unless image.bound is set and the view exists.
		if (image.bound && view!=null)
		{
			ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			if (layoutParams!=null)
			{
				// Width and height are converted from dp, e.g. dpToPx(48) for a width of 48; the
				// size is applied to any view, but the picture only to an ImageView.
				layoutParams.width=UnitConverter.dpToPx(image.width);
				layoutParams.height=UnitConverter.dpToPx(image.height);

				if (view instanceof ImageView)
				{
					try
					{
						((ImageView)view).setImageURI(Uri.fromFile(image.file));
					}
					catch (Exception e)
					{
						AppLog.error(TAG, "wrapImage()", e);
					}
				}
			}
		}
	}

	protected static final String TAG="SimpleWebMessage";
}
