/*
 * Shows styled toast tips described by JSON, either parsed from a string or built from a message,
 * a duration and an optional image id. Every entry point leads into applyTip. applyTip reads style
 * keys with defaults and styles the single TextView that serves as the toast's view. It then takes
 * an icon and background from the cache, from resources or from an async ImageTask, sets gravity
 * and margins, and drives the toast with a Timer. The Context constructor must be used before a
 * tip is shown, since it creates the Toast and TextView that every call reuses and restyles.
 */
package com.obvanex.appcloud.core.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.core.appui.clazz.BaseModule;
import com.obvanex.appcloud.loader.ImageTask;
import com.obvanex.appcloud.loader.LoadCallbacks;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.BitmapCache;
import com.obvanex.appcloud.process.DataCollector;
import com.obvanex.appcloud.process.StyleJsonUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class TipToast
  extends BaseModule
{
  public static String NAME = "tip";
  /**
   * Replaced on every applyTip call; the cancel task also cancels it when the tip's duration ends.
   */
  Timer timer;
  private Context context;
  /**
   * One toast is reused across tips, so settings such as gravity carry over when a new tip does
   * not override them.
   */
  Toast toast;
  private TextView textView;
  
  public final void showTipFromJson(String json)
  {
    // Input that cannot be parsed yields null here, and nothing is shown.
    JSONObject jsonObject = StyleJsonUtil.parseJson(json);
    if (jsonObject != null) {
      applyTip(jsonObject);
    }
  }
  
  public TipToast() {}
  
  public TipToast(Context context)
  {
    this.context = context;
    this.toast = new Toast(context);
    this.textView = new TextView(context);
    this.toast.setView(this.textView);
  }
  
  /**
   * imageId is a drawable resource id. It is used only when the JSON has no "icon" key, and this
   * method never adds one.
   */
  public final void showTipWithImage(String message, int imageId, int duration)
  {
    JSONObject jsonObject = null;
    try
    {
      jsonObject = new JSONObject();
      jsonObject.put("message", message);
      jsonObject.put("duration", duration);
      jsonObject.put("imageId", imageId);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    if (jsonObject != null) {
      applyTip(jsonObject);
    }
  }
  
  public final void showTip(String message, int duration)
  {
    JSONObject jsonObject = null;
    try
    {
      jsonObject = new JSONObject();
      jsonObject.put("message", message);
      jsonObject.put("duration", duration);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    if (jsonObject != null) {
      applyTip(jsonObject);
    }
  }
  
  private void applyTip(JSONObject json)
  {
    if (json != null)
    {
      // Keys that are missing take defaults: text and background colors from the fallback strings,
      // center/bottom gravity, a duration of 2000 ms, a horizontal margin of 0 and a vertical
      // margin of 0.25.
      String message = StyleJsonUtil.getString(json, "message", null);
      int textColor = AppConstants.parseColor(StyleJsonUtil.getString(json, "textColor", "0xff000000"));
      // -2 means no usable color; fall back to the default
      if (textColor == -2) {
        textColor = AppConstants.parseColor("0xff000000");
      }
      String horizontal = StyleJsonUtil.getString(json, "gravity_horizental", "center");
      String vertical = StyleJsonUtil.getString(json, "gravity_vertical", "bottom");
      int duration = StyleJsonUtil.getInt(json, "duration", 2000);
      float marginHorizontal = StyleJsonUtil.getFloat(json, "margin_horizental", 0.0F);
      float marginVertical = StyleJsonUtil.getFloat(json, "margin_vertical", 0.25F);
      this.textView.setTextColor(textColor);
      this.textView.setText(message);
      this.textView.setPadding(15, 8, 15, 8);
      this.textView.setTextSize(16.0F);
      this.textView.setGravity(Gravity.CENTER);
      int bgColor = AppConstants.parseColor(StyleJsonUtil.getString(json, "bgColor", "0xffcfcfcf"));
      // Same fallback rule as the text color, applied to the background default.
      if (bgColor == -2) {
        bgColor = AppConstants.parseColor("0xffcfcfcf");
      }
      final String bgImg = StyleJsonUtil.getString(json, "bgImg", null);
      final String icon = StyleJsonUtil.getString(json, "icon", null);
      // 0 means no resource image. An "icon" value takes priority over imageId.
      int imageId = StyleJsonUtil.getInt(json, "imageId", 0);
      // The cached icon is shown at once. It is reloaded when it is missing from BitmapCache or
      // DataCollector does not report its cached
      // copy current (STATE_UNCHANGED).
      if (icon != null)
      {
        int state = DataCollector.getInstance().getUpdateState(icon);
        Bitmap bitmap = BitmapCache.getInstance(this.context).get(icon);
        this.textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(this.activity.getResources(), bitmap), null, null, null);
        if ((bitmap == null) || (state != AppConstants.STATE_UNCHANGED)) {
          new ImageTask(this.context, this.textView, bitmap == null, 0, 0, false, new LoadCallbacks.OnLoaded()
          {
            @Override
            public final void onLoaded(Object result, Object target)
            {
              // target is the TextView handed to ImageTask. The loaded bitmap replaces the left
              // drawable only when loading returned a result.
              TextView view = (TextView)target;
              if (result != null)
              {
                Bitmap loaded = (Bitmap)result;
                if (view != null) {
                  view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(TipToast.this.activity.getResources(), loaded), null, null, null);
                }
              }
            }
          }).load(new String[] { icon });
        }
      }
      else if (imageId != 0)
      {
        // Uses the resource image when there is no icon. With neither an icon nor an imageId, no
        // left drawable is set, so the one from an earlier tip stays on the reused TextView.
        this.textView.setCompoundDrawablesWithIntrinsicBounds(this.context.getResources().getDrawable(imageId), null, null, null);
      }
      if (bgImg != null)
      {
        // Unlike the icon, a cached background is used only when it is both present and current.
        // Otherwise nothing is set now, and the loaded image is applied when ImageTask finishes,
        // so the previous background stays until then.
        Bitmap bitmap = BitmapCache.getInstance(this.context).get(bgImg);
        int state = DataCollector.getInstance().getUpdateState(bgImg);
        if ((bitmap != null) && (state == AppConstants.STATE_UNCHANGED)) {
          this.textView.setBackgroundDrawable(new BitmapDrawable(this.activity.getResources(), bitmap));
        } else {
          new ImageTask(this.context, this.textView, bitmap == null, 0, 0, false, new LoadCallbacks.OnLoaded()
          {
            @Override
            public final void onLoaded(Object result, Object target)
            {
              TextView view = (TextView)target;
              if (result != null)
              {
                Bitmap loaded = (Bitmap)result;
                if (view != null) {
                  view.setBackgroundDrawable(new BitmapDrawable(TipToast.this.activity.getResources(), loaded));
                }
              }
            }
          }).load(new String[] { bgImg });
        }
      }
      else
      {
        // Without bgImg, the background is a filled rectangle in bgColor with a corner radius of
        // 5.
        PaintDrawable drawable = new PaintDrawable();
        drawable.setCornerRadius(5.0F);
        Paint paint = drawable.getPaint();
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        this.textView.setBackgroundDrawable(drawable);
      }
      // Only the values left/center/right and top/center/bottom are matched, ignoring case. For
      // example, "Right" with "Top" gives TOP|RIGHT with zero offsets. Any other combination skips
      // setGravity, and the toast keeps its current gravity.
      if (horizontal.equalsIgnoreCase("left"))
      {
        if (vertical.equalsIgnoreCase("top")) {
          this.toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        } else if (vertical.equalsIgnoreCase("center")) {
          this.toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0);
        } else if (vertical.equalsIgnoreCase("bottom")) {
          this.toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        }
      }
      else if (horizontal.equalsIgnoreCase("center"))
      {
        if (vertical.equalsIgnoreCase("top")) {
          this.toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (vertical.equalsIgnoreCase("center")) {
          this.toast.setGravity(Gravity.CENTER, 0, 0);
        } else if (vertical.equalsIgnoreCase("bottom")) {
          this.toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
      }
      else if (horizontal.equalsIgnoreCase("right")) {
        if (vertical.equalsIgnoreCase("top")) {
          this.toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
        } else if (vertical.equalsIgnoreCase("center")) {
          this.toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
        } else if (vertical.equalsIgnoreCase("bottom")) {
          this.toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        }
      }
      // Toast.setMargin takes fractions of the container size, so the default vertical margin of
      // 0.25 moves the toast a quarter of the container height away from its gravity edge.
      this.toast.setMargin(marginHorizontal, marginVertical);
      // Stops the previous tip's repeating show task, so two timers never drive the shared toast
      // at the same time.
      if (this.timer != null)
      {
        this.timer.cancel();
        this.timer = null;
      }
      this.timer = new Timer();
      // Shows the toast again and again until the second task cancels it
      this.timer.schedule(new TimerTask()
      {
        public final void run()
        {
          // Runs on the Timer thread. It first fires 100 ms after scheduling and then repeats
          // every duration/1000+1 ms, so the default of 2000 gives a period of 2+1 = 3 ms. It
          // keeps firing until the second task cancels the timer.
          TipToast.this.toast.show();
        }
      }, 100L, duration / 1000 + 1);
      // Fires once, duration ms after scheduling (2000 by default). It hides the toast and cancels
      // the timer, which also ends the repeating show task.
      this.timer.schedule(new TimerTask()
      {
        public final void run()
        {
          TipToast.this.toast.cancel();
          if (TipToast.this.timer != null) {
            TipToast.this.timer.cancel();
          }
        }
      }, duration);
    }
  }
}
