/*
 * A FrameLayout that draws one configurable button from a JSON style, with a text button in the
 * centre and a full-size overlay for an optional badge. parseData copies JSON keys into the shared
 * Data object, and applyData turns that Data into background, icon, text and layout settings.
 * Images come from a cache first and are reloaded in the background; each load result is applied
 * only if the selected state still matches. The layout takes every touch itself, tints the
 * background while pressed, and on release notifies the listener and runs the action handler. That
 * handler runs the click callback and opens the configured href.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.action.ActionHandler;
import com.obvanex.appcloud.core.action.ActionListener;
import com.obvanex.appcloud.core.action.TaskQueue;
import com.obvanex.appcloud.core.model.Data;
import com.obvanex.appcloud.loader.ImageTask;
import com.obvanex.appcloud.loader.LoadCallbacks;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.BitmapCache;
import com.obvanex.appcloud.process.DataCollector;
import com.obvanex.appcloud.process.DisplayUtils;
import com.obvanex.appcloud.process.DrawableUtil;
import com.obvanex.appcloud.process.StyleJsonUtil;
import com.obvanex.appmill_s301.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElementButtonLayout extends FrameLayout  {
	/**
	 * Declared as a TextView but always built as a Button. Its selected flag drives the text
	 * colour list set in applyData.
	 */
	public TextView button;
	private Context context;
	/**
	 * Holds every parsed style value. parseData fills it and applyData, the measuring methods and
	 * the click handler read it.
	 */
	public Data data;
	/**
	 * selected picks between the normal and toggle images and icons. locked lets a selected button
	 * still be pressed. pressed records whether the current touch began with a press, so that
	 * release fires the action.
	 */
	private boolean selected = false,locked = false,pressed = false;
	private ActionListener actionListener = null;
	public ActionHandler actionHandler;
	/**
	 * Both anchors use -1 for "none". They are read only when layout is 4 or 5.
	 */
	public int anchorViewId = -1;
	public int fallbackAnchorId = -1;
	// brightens the background while the button is pressed
	final float[] activeColorMatrix = new float[]{
			1, 0, 0, 0, 75,
			0, 1, 0, 0, 75,
			0, 0, 1, 0, 75,
			0, 0, 0, 1, 0
	};
	/**
	 * Identity matrix, used to take the pressed tint off the background again.
	 */
	final float[] normalColorMatrix = new float[]{
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0
	};
	/**
	 * Returning true sends every touch to this layout's own listener, so the child button never
	 * handles clicks itself.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
    	return true;
    }
	public ElementButtonLayout(Context context) {
		super(context);
		this.context = context;
		selected = false;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Data starts with its own defaults, and parseData keeps them for any key that is missing.
		data = new Data(this.context);
		button = new Button(this.context);
		// The button has no background of its own, so the frame's background (colour or image)
		// shows through behind the text.
		button.setBackgroundDrawable(null);
		addView(button,params);
		params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		// A full-size overlay added after the button, so a badge placed in it draws above the
		// button text.
		badgeContainer = new RelativeLayout(this.context);
		addView(badgeContainer,params);
		actionHandler = new ActionHandler();
		// Runs when a release completes a press. It removes any badge, queues the click callback
		// on the activity's task queue, and then opens href in target. The context must be an
		// AppcloudActivity or the casts fail.
		actionHandler.setCallback(new ActionHandler.Callback() {
			@Override
			public void onAction() {
				removeBadge();
				final String clickCallback = data.onClickCallback;
				if(null!=clickCallback){
					((AppcloudActivity)context).mainLayout.layoutController.taskQueue.enqueue(new TaskQueue.Task() {
						@Override
						public void run() {
							((AppcloudActivity)context).mainLayout.layoutController.runCallback(clickCallback);
						}
						
					});
				}
				((AppcloudActivity)context).uiHolder.navigator.open(data.href,data.target);
			}
		});
		
		this.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Down presses only an unselected button, or a selected one that is locked. A
				// selected, unlocked button ignores the touch, so tapping it again does nothing.
				if(MotionEvent.ACTION_DOWN == action){
					if(!isSelectedState()){
						setPressedState(true);
					}else if(isLocked()){
						setPressedState(true);
					}
				}else if(MotionEvent.ACTION_UP == action){
					// Only a touch that started a press fires the action. The listener gets the
					// viewId before the action handler navigates.
					if(pressed){				
						// The tint is removed here rather than in setPressedState, because
						// setPressedState(false) only clears the flag.
						ElementButtonLayout.this.getBackground().setColorFilter(new ColorMatrixColorFilter(normalColorMatrix));
						ElementButtonLayout.this.setBackgroundDrawable(ElementButtonLayout.this.getBackground());
						if(null!=actionListener)actionListener.onAction(data.viewId);
						actionHandler.perform();
					}
					setPressedState(false);
				}else if(MotionEvent.ACTION_CANCEL == action){
					if(pressed){
						ElementButtonLayout.this.getBackground().setColorFilter(new ColorMatrixColorFilter(normalColorMatrix));
						ElementButtonLayout.this.setBackgroundDrawable(ElementButtonLayout.this.getBackground());
					}
					setPressedState(false);
				}
				return true;
			}
		});
		
	}

	/**
	 * Each key is read with the current Data value as its fallback, so this can be called again
	 * with a partial JSON to layer styles. A null json returns Data unchanged.
	 */
	public final Data parseData(JSONObject json) {
		if(null!=json){
			data.singleton = StyleJsonUtil.opt(json, "singleton", data.singleton);
			data.identifier = StyleJsonUtil.opt(json, "identifier", data.identifier);
			data.type = StyleJsonUtil.opt(json, "type", data.type);
			data.contextType = StyleJsonUtil.opt(json, "context", data.contextType);
			// A negative identifier is derived. Type is used when it is non-negative, otherwise
			// contextType. For example, identifier -1, type -1 and context 3 give identifier 3.
			if(data.identifier < 0){
				if(data.type >= 0){
					data.identifier = data.type;
				}else{
					data.identifier = data.contextType;
				}
			}
			data.href = StyleJsonUtil.opt(json, "href", data.href);
			data.onLeaveCallback = StyleJsonUtil.opt(json, "onLeaveCallback", data.onLeaveCallback);
			data.target = StyleJsonUtil.opt(json, "target", data.target);
			data.defaultTarget = StyleJsonUtil.opt(json, "default_target", data.defaultTarget);
			data.onClickCallback = StyleJsonUtil.opt(json, "onClickCallback", data.onClickCallback);
			data.buttonType = StyleJsonUtil.opt(json, "buttonType", data.buttonType);
			// Colours are parsed only when their key is present, so earlier values are not
			// overwritten by a missing key.
			if(json.has("bgColor")){
				data.bgColor = AppConstants.parseColor(StyleJsonUtil.opt(json, "bgColor", (String)null));
			}
			data.bgImg = StyleJsonUtil.opt(json, "bgImg", data.bgImg);
			
			data.text = StyleJsonUtil.opt(json, "text", data.text);
			
			if(null!=data.text){
				data.text = data.text.trim();
			}
			if(json.has("textColor")){
				data.textColor = AppConstants.parseColor(StyleJsonUtil.opt(json, "textColor", (String)null));
			}
			if(json.has("textActiveColor")){
				data.textActiveColor = AppConstants.parseColor(StyleJsonUtil.opt(json, "textActiveColor", (String)null));
			}
			// An active color of -2 (unset or not a usable color) copies textColor.
			if(data.textActiveColor == -2){
				data.textActiveColor = data.textColor;
			}
			data.textAlign = StyleJsonUtil.opt(json, "textAlign", data.textAlign);
			data.layout = StyleJsonUtil.opt(json, "layout", data.layout);
			data.viewId = StyleJsonUtil.opt(json, "viewId", data.viewId);
			data.visible = StyleJsonUtil.opt(json, "visible", data.visible);
			data.icon = StyleJsonUtil.opt(json, "icon", data.icon);
			data.toggleIcon = StyleJsonUtil.opt(json, "toggleIcon", data.toggleIcon);
			data.foreColor = StyleJsonUtil.opt(json, "foreColor", data.foreColor);
			// foreImg falls back to bgImg when it is missing or shorter than four characters. The
			// selected state then shows the same image as the normal one.
			data.foreImg = StyleJsonUtil.opt(json, "foreImg", data.bgImg);
			if(null==data.foreImg||data.foreImg.trim().length()<4){
				data.foreImg = data.bgImg;
			}
			data.maxEms = StyleJsonUtil.opt(json, "maxEms", data.maxEms);
			// Padding and margin are [top, right, bottom, left] in dip, turned into pixels. The
			// array needs at least four entries.
			if(json.has("padding")){
				int[] tmp = StyleJsonUtil.toIntArray(json.optJSONArray("padding"));
				if(null!=tmp){
					data.padding = new Data.Insets();
					data.padding.top = DisplayUtils.dipToPx(tmp[0]);
					data.padding.right = DisplayUtils.dipToPx(tmp[1]);
					data.padding.bottom = DisplayUtils.dipToPx(tmp[2]);
					data.padding.left = DisplayUtils.dipToPx(tmp[3]);
				}
			}
			
			if(json.has("margin")){
				int[] tmp = StyleJsonUtil.toIntArray(json.optJSONArray("margin"));
				if(null!=tmp){
					data.margin = new Data.Insets();
					data.margin.top = DisplayUtils.dipToPx(tmp[0]);
					data.margin.right = DisplayUtils.dipToPx(tmp[1]);
					data.margin.bottom = DisplayUtils.dipToPx(tmp[2]);
					data.margin.left = DisplayUtils.dipToPx(tmp[3]);
				}
			}
			// Shadow arrays are [color, dx, dy, radius]. Index 0 is read as the colour string and
			// indexes 1 to 3 as floats.
			if(json.has("textShadow")){
				JSONArray tmp = StyleJsonUtil.opt(json, "textShadow", (JSONArray)null);
				if(null!=tmp){
					data.textShadow = data.new TextShadow();
					data.textShadow.radius = StyleJsonUtil.optFloat(tmp,3);
					data.textShadow.dx = StyleJsonUtil.optFloat(tmp,1);
					data.textShadow.dy = StyleJsonUtil.optFloat(tmp,2);
					data.textShadow.color = AppConstants.parseColor(StyleJsonUtil.firstString(tmp));
				}
			}
			if(json.has("boxShadow")){
				JSONArray tmp = StyleJsonUtil.opt(json, "boxShadow", (JSONArray)null);
				if(null!=tmp){
					data.boxShadow = new Data.BoxShadow();
					data.boxShadow.radius = StyleJsonUtil.optFloat(tmp,3);
					data.boxShadow.dx = StyleJsonUtil.optFloat(tmp,1);
					data.boxShadow.dy = StyleJsonUtil.optFloat(tmp,2);
					data.boxShadow.color = AppConstants.parseColor(StyleJsonUtil.firstString(tmp));
				}
			}
			// Unlike most keys, iconHeight and iconWidth fall back to 0, not to the current value,
			// so a later parse without them resets the icon size.
			data.iconHeight = DisplayUtils.dipToPx(StyleJsonUtil.opt(json, "iconHeight", 0));
			data.iconWidth = DisplayUtils.dipToPx(StyleJsonUtil.opt(json, "iconWidth", 0));
			if(json.has("font")){
				JSONArray tmp = StyleJsonUtil.opt(json, "font", (JSONArray)null);
				if(null!=tmp){
					// Font is [family, size, style]. Size defaults to 12 and style to 0, and the
					// style value is passed straight to Typeface.create.
					data.font = new Data.Font();
					data.font.family = StyleJsonUtil.firstString(tmp);
					data.font.size = StyleJsonUtil.optInt(tmp,1,12);
					data.font.style = StyleJsonUtil.optInt(tmp,2,0);
				}
			}
			
			if(json.has("border")){
				JSONArray tmp = StyleJsonUtil.opt(json, "border", (JSONArray)null);
				if(null!=tmp){
					data.border = new Data.Border();
					// The border array is [width dip (default 0), radius dip (default 12), object
					// holding a four-entry color array]; without the object no color is set.
					data.border.width = DisplayUtils.dipToPx(StyleJsonUtil.optInt(tmp,0,0));
					data.border.radius = DisplayUtils.dipToPx(StyleJsonUtil.optInt(tmp,1,12));
					JSONObject colorObject = tmp.optJSONObject(2);
					if(null!=colorObject){
						final int[] colors = StyleJsonUtil.toIntArray(colorObject.optJSONArray("color"));
						data.border.color = new Data.Insets();
						data.border.color.top = colors[0];
						data.border.color.right = colors[1];
						data.border.color.bottom = colors[2];
						data.border.color.left = colors[3];
					}
				}
			}
			if(json.has("minHeight")){
				data.minHeight = DisplayUtils.dipToPx(StyleJsonUtil.opt(json, "minHeight", -1));
			}
		}
		return data;
	}

	/**
	 * Rebuilds the whole look from data and the selected state. setSelectedState and setLabel call
	 * it again, so it must be safe to repeat.
	 */
	public final void applyData() {
		Bitmap bitmap = null;
		Bitmap foreBitmap = null;
		int bgImageState = AppConstants.STATE_UNCHANGED;
		int foreImageState = AppConstants.STATE_UNCHANGED;
		setBackgroundColor(Color.TRANSPARENT);
		// 背景相关
		if(0 != data.buttonType&&null!=data.bgImg&&data.bgImg.startsWith(AppConstants.LOCAL_ICON_PREFIX)&&!selected){
			String pathOrUrl = data.bgImg.substring(AppConstants.LOCAL_ICON_PREFIX.length());
			this.setBackgroundDrawable(DrawableUtil.getDrawable(context, pathOrUrl));
		}else{
			
			if (0 != data.buttonType && null != data.bgImg && data.bgImg.length() > 0) {

				// The cached bitmap is applied at once, and the update state decides below whether
				// a fresh load is still needed.
				bgImageState = DataCollector.getInstance().getUpdateState(data.bgImg);
				bitmap = BitmapCache.getInstance(context).get(data.bgImg);
				if(!selected){
					applyBackgroundBitmap(bitmap);	
				}
			}
			if(0 != data.buttonType&&null!=data.foreImg&&data.foreImg.startsWith(AppConstants.LOCAL_ICON_PREFIX)&&selected){
				String pathOrUrl = data.foreImg.substring(AppConstants.LOCAL_ICON_PREFIX.length());
			
				this.setBackgroundDrawable(DrawableUtil.getDrawable(context, pathOrUrl));
			}else{
				if (0 != data.buttonType && null != data.foreImg&& data.foreImg.length() > 0) {
					foreImageState = DataCollector.getInstance().getUpdateState(data.foreImg);
					foreBitmap = BitmapCache.getInstance(context).get(data.foreImg);
					if(selected){
						applyBackgroundBitmap(foreBitmap);
					}
				}
				// By Java precedence this loads when buttonType is non-zero and no bitmap was
				// cached, or whenever the image's update state has changed.
				if (0 != data.buttonType && null == bitmap
						|| bgImageState != AppConstants.STATE_UNCHANGED) {
					new ImageTask(context, null,true, 0, 0,false,new LoadCallbacks.OnLoaded() {

						@Override
						public void onLoaded(Object result,Object target) {
							Bitmap bitmap = (Bitmap) result;
							// The selected state is checked again when the result arrives, so a
							// late normal image does not replace the selected one.
							if (bitmap != null&&!isSelectedState()) {
								applyBackgroundBitmap(bitmap);
							}
						}
					}).load(new String[]{data.bgImg});
				}
				if(0 != data.buttonType && null == foreBitmap || foreImageState != AppConstants.STATE_UNCHANGED){
					new ImageTask(context, null,true, 0, 0,false,new LoadCallbacks.OnLoaded() {
						@Override
						public void onLoaded(Object result,Object target) {
							Bitmap bitmap = (Bitmap) result;
							if (bitmap != null&&isSelectedState()) {
								applyBackgroundBitmap(bitmap);
							}
						}
					}).load(new String[]{data.foreImg});
				}
			}
			
		}
		// 图标相关
		Bitmap iconBitmap = null;
		Bitmap toggleIconBitmap = null;
		int iconState = AppConstants.STATE_UNCHANGED;
		int toggleIconState = AppConstants.STATE_UNCHANGED;
		// A local-prefixed icon is used only for the unselected state. In that case toggleIcon and
		// the remote loads below are skipped altogether.
		if(null!= data.icon&&data.icon.startsWith(AppConstants.LOCAL_ICON_PREFIX)){
			String pathOrUrl = data.icon.substring(AppConstants.LOCAL_ICON_PREFIX.length());
			Drawable drawable = DrawableUtil.getDrawable(context, pathOrUrl);
			if(null!=drawable&&!selected){
				applyIconDrawable(drawable);
			}
		}else{
			if(null != data.icon && data.icon.length() > 0){
				iconBitmap = BitmapCache.getInstance(context).get(data.icon);
				iconState = DataCollector.getInstance().getUpdateState(data.icon);
				if(!selected&&null!=iconBitmap){
					applyIconBitmap(iconBitmap);
				}
			}
			if(null!= data.toggleIcon&&data.toggleIcon.startsWith(AppConstants.LOCAL_ICON_PREFIX)){
				String pathOrUrl = data.toggleIcon.substring(AppConstants.LOCAL_ICON_PREFIX.length());
				Drawable drawable = DrawableUtil.getDrawable(context, pathOrUrl);
				if(null!=drawable&&selected){
					applyIconDrawable(drawable);
				}
			}else{
				if (null != data.toggleIcon && data.toggleIcon.length() > 0) {
					toggleIconBitmap = BitmapCache.getInstance(context).get(data.toggleIcon);
					toggleIconState = DataCollector.getInstance().getUpdateState(data.toggleIcon);
					if(selected && null!=toggleIconBitmap){
						applyIconBitmap(toggleIconBitmap);
					}
				}

				// The toggle icon is loaded when it is not cached or has changed. The callback
				// applies it only if the button is still selected when the load finishes.
				if(null == toggleIconBitmap || toggleIconState != AppConstants.STATE_UNCHANGED){
					new ImageTask(context, null,null == toggleIconBitmap, 0, 0,false,new LoadCallbacks.OnLoaded() {
	
						@Override
						public void onLoaded(Object result,Object target) {
							Bitmap bitmap = (Bitmap) result;
							if (bitmap != null&&isSelectedState()) {
								applyIconBitmap(bitmap);
							}
						}
					}).load(new String[]{this.data.toggleIcon});
				}
			}
			if (null == iconBitmap || iconState != AppConstants.STATE_UNCHANGED) {
				new ImageTask(context, null,null == iconBitmap, 0, 0,false,new LoadCallbacks.OnLoaded() {

					@Override
					public void onLoaded(Object result,Object target) {
						Bitmap bitmap = (Bitmap) result;
						if (bitmap != null&&!isSelectedState()) {
							applyIconBitmap(bitmap);
						}
					}
				}).load(new String[]{this.data.icon});
			}
		}

		// 文本设置
		button.setEllipsize(TextUtils.TruncateAt.END);
		// Text colour follows the button's selected flag, which setSelectedState sets:
		// textActiveColor when selected, textColor otherwise.
		button.setTextColor(new ColorStateList(new int[][] {
		new int[] { android.R.attr.state_selected },
		new int[] {} }, new int[] { data.textActiveColor, data.textColor }));
		if(null != data.textShadow){
			button.setShadowLayer(data.textShadow.radius, data.textShadow.dx, data.textShadow.dy, data.textShadow.color);
		}
		if(null!=data.font){
			button.setTextSize(data.font.size);
			button.setTypeface(Typeface.create(data.font.family,
					data.font.style));
		}
		button.setSingleLine();
		
		// maxEms is raised by one here, matching the +1 used by computeWidth.
		button.setMaxEms(data.maxEms+1);
		if(null!=data.text)button.setText(data.text);
		button.setCompoundDrawablePadding(data.drawablePadding);
		button.setPadding(0, 0, 0, 0);
		button.setGravity(Gravity.CENTER);
		if(data.minHeight>0)button.setMinHeight(data.minHeight);
		// Position rules apply only when identifier is 1 or buttonType is 2. They replace the
		// frame's layout params and take effect only if the parent is a RelativeLayout.
		if (data.identifier == 1 || data.buttonType == 2) {
			// 按钮位置区域
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			switch (data.layout) {
			case 2:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case 3:
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case 1:
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			// Layout 4 falls through into 5 only without anchorViewId, so fallbackAnchorId is used
			// when there is no anchor.
			case 4:
				if(-1 != anchorViewId) {
					params.addRule(RelativeLayout.RIGHT_OF,
							anchorViewId);
					break;
				}
			case 5:
				if (-1 != fallbackAnchorId) {
					params.addRule(RelativeLayout.RIGHT_OF,
							fallbackAnchorId);
				}
				break;
			}
			if (null != data.margin)
				params.setMargins(data.margin.left, data.margin.top, data.margin.right, data.margin.bottom);
			// Vertical centring is added for every layout value, including values that match no
			// case.
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			setLayoutParams(params);
		}

		// The parsed viewId becomes the view id, which is what anchors given as RIGHT_OF refer to.
		setId(data.viewId);
		setVisibility(data.visible ? View.VISIBLE : View.GONE);
		if (null != data.padding)
			setPadding(data.padding.left, data.padding.top, data.padding.right, data.padding.bottom);

	}

	/**
	 * Estimates width as the width of one sample glyph times (maxEms + 1), plus horizontal
	 * padding. With icons above or below the text (textAlign 1 or 3), the icon adds nothing.
	 * Otherwise iconHeight is added for a side icon. For example, a 20px glyph, maxEms 4 and
	 * padding 8+8 give 116, or 140 with a 24px icon. Font and padding must be set.
	 */
	public final int computeWidth() {
		if(data.textAlign == 1||data.textAlign == 3){
			return DisplayUtils.measureTextWidth("汗",data.font.size)*(data.maxEms+1)+data.padding.left+data.padding.right;
		}
		return data.iconHeight + DisplayUtils.measureTextWidth("汗",data.font.size)*(data.maxEms+1)+data.padding.left + data.padding.right;
	}

	/**
	 * For a stacked icon, height is icon plus full text height plus vertical padding. For a side
	 * icon, only half the text height is counted. For example, a 24px icon, 30px text and padding
	 * 6+6 give 66 stacked and 51 beside.
	 */
	private final int computeHeight() {
		if(data.textAlign == 1||data.textAlign == 3){
			return data.iconHeight+DisplayUtils.getTextHeight(data.font.size)+ data.padding.top + data.padding.bottom;
		}
		return data.padding.top + data.padding.bottom + data.iconHeight + DisplayUtils.getTextHeight(data.font.size)/2;
	}

	public final void applyBackgroundBitmap(final Bitmap bitmap) {
		// The background colour is set only when bgColor is not -2 and buttonType is non-zero, or
		// when foreColor is true.
		if ((-2 != data.bgColor && data.buttonType != 0) || data.foreColor) {
			this.setBackgroundColor(data.bgColor);
		}
		// A simple button stretches the image to the estimated width and height. Any other button
		// scales it with width 0, to minHeight when positive or else to the estimated height.
		if (data.identifier == AppConstants.SIMPLE_BUTTON) {
			Bitmap img = DisplayUtils.stretchBitmap(bitmap, computeWidth(), computeHeight());
			this.setBackgroundDrawable(new BitmapDrawable(context.getResources(),img));
		} else {
			Bitmap img = DisplayUtils.scaleBitmap(bitmap, 0, data.minHeight>0?data.minHeight:computeHeight());
			this.setBackgroundDrawable(new BitmapDrawable(context.getResources(),img));
		}
	}

	public final void applyIconBitmap(final Bitmap bitmap) {
		// The icon is scaled to the parsed iconWidth and iconHeight, both 0 unless the JSON sets
		// them.
		Bitmap icon = DisplayUtils.scaleBitmap(bitmap, data.iconWidth,data.iconHeight);
    	
    	BitmapDrawable drawable = new BitmapDrawable(context.getResources(),icon);
    	drawable.setAntiAlias(true);
		applyIconDrawable(drawable);
	}
    private void applyIconDrawable(final Drawable drawable){
    	if(null!=drawable){
			LayoutParams layoutParams = (LayoutParams) button.getLayoutParams();
			drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			// textAlign picks the side of the text: 2 or 5 right, 1 bottom, 4 left and 3 top.
			// Other values attach no icon. The frame's layout params for the button are changed in
			// place.
			switch (data.textAlign) {
				case 2:
				case 5:
					button.setCompoundDrawables(null, null, drawable, null);
					layoutParams.gravity = Gravity.CENTER_VERTICAL
							| Gravity.RIGHT;
					break;
				case 1:
					// With no text, a bottom icon is moved up by half the text height so it sits
					// nearer the centre.
					if(null==data.text){
						final int h = (int)(DisplayUtils.getTextHeight(data.font.size)*0.5);
						drawable.setBounds(0, -h, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()-h);
					}
					button.setCompoundDrawables(null, null,null, drawable);
					break;
               case 4:
					button.setCompoundDrawables(null, null,drawable, null);
					layoutParams.gravity = Gravity.CENTER_VERTICAL
							|Gravity.LEFT;
					// With no text, the left icon is moved right by half a glyph width. The icon
					// ends up on the left, because the last setCompoundDrawables call wins.
					if(null==data.text){
						final int h = (int)(DisplayUtils.measureTextWidth("汗", data.font.size)*0.5);
						drawable.setBounds(h, 0, drawable.getIntrinsicWidth()+h, drawable.getIntrinsicHeight());
					}
					button.setCompoundDrawables(drawable,null,null, null);
					break;
               case 3:
            	   // Centres a top icon within minHeight. The free space is minHeight minus the
            	   // text height, the icon height (only when there is text), the vertical padding
            	   // and drawablePadding. For example, 120 - 30 - 40 - 10 - 10 - 0 = 30 gives top
            	   // 15, and a negative result gives top 0.
            	   final int freeHeight = data.minHeight - DisplayUtils.getTextHeight(data.font.size)-(null==data.text?0:drawable.getIntrinsicHeight())-data.padding.top-data.padding.bottom-data.drawablePadding;
            	   final int top = freeHeight>0?freeHeight/2:0;
            	   drawable.setBounds(new Rect(0,top,drawable.getIntrinsicWidth(),top+drawable.getIntrinsicHeight()));
            	   button.setCompoundDrawables(null, drawable,null, null);
            	   break;
           	}
    	}
    }

	public final void setAnchorViewId(int anchorViewId) {
		this.anchorViewId = anchorViewId;
	}
	
	public final boolean isSelectedState() {
		return selected;
	}

	/**
	 * Sets the button's selected flag for the text colour, then reruns applyData so the toggle
	 * images and icons replace the normal ones.
	 */
	public final void setSelectedState(boolean state) {
		selected = state;
		button.setSelected(state);
		applyData();
	}
	
	/**
	 * Only true changes the look, by brightening the current background. false just clears the
	 * flag, and the touch handler removes the tint itself.
	 */
	public final void setPressedState(boolean state){
		pressed = state;
		if(state){
			this.getBackground().setColorFilter(new ColorMatrixColorFilter(activeColorMatrix));
			this.setBackgroundDrawable(this.getBackground());
		}
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * Once locked, a selected button still reacts to presses. Nothing in this class clears the
	 * lock.
	 */
	public final void lock() {
		locked = true;
	}

	/**
	 * A full reapply happens only when the text goes from null to set, since the icon placement
	 * for textAlign 1, 3 and 4 depends on whether text exists.
	 */
	public final void setLabel(String label) {
		boolean hadNoText = null == data.text;
		data.text = label;
		button.setText(label);
		if(hadNoText){
			applyData();
		}
	}

	public final void setActionListener(
			ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	private TextView badgeView;
	private RelativeLayout badgeContainer;
	/**
	 * The badge is created once and then only its text is updated. It is placed at the top right
	 * of the overlay, with a space padding the text on each side.
	 */
	public final void setBadgeText(String text) {
		if(badgeView!=null){
			badgeView.setText(" "+text+" ");
		}else{
			badgeView = new TextView(context);
			badgeView.setBackgroundResource(R.drawable.audio_thumb);
			badgeView.setGravity(Gravity.CENTER);
			badgeView.setText(" "+text+" ");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			badgeContainer.addView(badgeView,params);
		}
	}
	/**
	 * Called on every completed click, so a badge lasts only until the button is used.
	 */
	public final void removeBadge(){
		if(null!=badgeView){
			badgeContainer.removeView(badgeView);
			badgeView = null;
		}
	}

}
