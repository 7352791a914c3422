/*
 * Builds a full-screen translucent overlay whose bottom panel holds a horizontal row of
 * third-party login image buttons, chosen from the flags and listeners in CyanSdk.config.login.
 * The constructor does all the work, and ctx must be an Activity because both the constructor and
 * the click handlers cast it. In the default mode each enabled button starts authorization through
 * the CyanSdk instance with a fixed platform id. In custom mode the buttons run listeners supplied
 * by the host instead. An optional SSO button opens the configured login activity for a result,
 * and the back key dismisses the shared CyanPostCommentActivity.loginWindow.
 */
package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * 登录对话框
 * 
 *
 */
public class LoginMenu extends RelativeLayout {
	
	private Context context;
	
	public LoginMenu(final Context ctx) {
		
		super(ctx);
		
		// The cast throws ClassCastException if ctx is not an Activity; the SSO handler needs the
		// Activity to call startActivityForResult.
		final Activity activity = (Activity) ctx;
		
		this.context = ctx;
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(lp1);
		// The high byte 0xb0 is the alpha, so the black overlay is partly see-through over the
		// screen below.
		setBackgroundColor(0xb0000000); // 半透明
		
		setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// 按钮按下事件（需要活动状态）
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					
					// 判断是哪个按钮
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: // 返回键
							// Closes the static popup window held by the comment activity, so that
							// window must already exist when the key arrives.
							CyanPostCommentActivity.loginWindow.dismiss();
							break;
						default:
							break;
					}
				}
				
				// Returning false leaves even the back key unconsumed, so other handlers still
				// receive it.
				return false;
			}
		});
		
		LinearLayout loginMenu = new LinearLayout(ctx);   //第三方登录的背景色  
		RelativeLayout.LayoutParams menulp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The menu sits at the bottom of the full-screen overlay.
		menulp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loginMenu.setLayoutParams(menulp);
		loginMenu.setPadding(WidgetUtil.dip2px(ctx, 20), WidgetUtil.dip2px(ctx, 35), WidgetUtil.dip2px(ctx, 20), WidgetUtil.dip2px(ctx, 37));
		loginMenu.setBackgroundColor(CyanSdk.config.ui.login_bg);
		addView(loginMenu);
		
		LinearLayout appMenu = new LinearLayout(ctx);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		
		TextView appTxt = new TextView(ctx);
		LinearLayout.LayoutParams lpat = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpat.setMargins(0, WidgetUtil.dip2px(ctx, 30), 0, WidgetUtil.dip2px(ctx, 20));
		appTxt.setText("第三方登录");
		appTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		appMenu.addView(appTxt, lpat);
		
		LinearLayout appBox = new LinearLayout(ctx);
		LinearLayout.LayoutParams lpbox = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Each button gets weight 1, so the buttons split the row width equally; with three
		// buttons, each takes a third.
		LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, WidgetUtil.dip2px(ctx, 45), 1);
		
		// In custom mode, the built-in authorization is bypassed and at most two buttons appear,
		// each only if the host set its listener.
		if (!CyanSdk.config.login.Custom_oauth_login) {
			if (CyanSdk.config.login.QQ) {
				// The second argument is the platform id that createAppBtn passes to
				// startAuthorize when the button is tapped.
				ImageView QQ = createAppBtn(CyanSdk.ico29, 3);
				appBox.addView(QQ, lpb);
			}
			
			if (CyanSdk.config.login.SINA) {
				ImageView Sina = createAppBtn(CyanSdk.ico28, 2);
				appBox.addView(Sina, lpb);
			}
			
			if (CyanSdk.config.login.SOHU) {
				ImageView Sohu = createAppBtn(CyanSdk.ico30, 11);
				appBox.addView(Sohu, lpb);
			}
		} else {
			
			if (CyanSdk.config.login.QQ_btn_listerner != null) {
				ImageView QQ = new ImageView(ctx);
				QQ.setImageDrawable(CyanSdk.ico29);
				QQ.setScaleType(ScaleType.FIT_CENTER);
				QQ.setOnClickListener(CyanSdk.config.login.QQ_btn_listerner);
				appBox.addView(QQ, lpb);
			}
			
			if (CyanSdk.config.login.SINA_btn_listerner != null) {
				ImageView SINA = new ImageView(ctx);
				SINA.setImageDrawable(CyanSdk.ico28);
				SINA.setScaleType(ScaleType.FIT_CENTER);
				SINA.setOnClickListener(CyanSdk.config.login.SINA_btn_listerner);
				appBox.addView(SINA, lpb);
			}
		}
		
		if (CyanSdk.config.login.SSOLogin) {
			ImageView SSO = new ImageView(ctx);
			SSO.setImageDrawable(CyanSdk.ico31);
			SSO.setScaleType(ScaleType.FIT_CENTER);
			SSO.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					Intent intent = new Intent(ctx, CyanSdk.config.login.loginActivityClass);
					// The login result returns to this activity's onActivityResult under request
					// code CyanSdk.OAUTH_RESULT_CODE.
					activity.startActivityForResult(intent, CyanSdk.OAUTH_RESULT_CODE);
				}
			});
			SSO.setLayoutParams(lpb);
			// Inserting at index 0 puts the SSO button first in the row, ahead of the buttons
			// added earlier.
			appBox.addView(SSO, 0);
			
		}
		
		appBox.setOrientation(LinearLayout.HORIZONTAL);
		appMenu.addView(appBox, lpbox);
		
		appMenu.setOrientation(LinearLayout.VERTICAL);
		loginMenu.addView(appMenu, lp2);
		loginMenu.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Creates an image button for a built-in platform; on a tap it casts the stored context to an
	 * Activity and starts authorization for platform_id through the CyanSdk instance.
	 */
	private ImageView createAppBtn(Drawable drawable, final int platform_id) {
		
		ImageView appBtn = new ImageView(context);
		appBtn.setImageDrawable(drawable);
		appBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Activity cyanActivity = (Activity) context;
				CyanSdk.getInstance(context).startAuthorize(platform_id, cyanActivity);
			}
		});
		
		return appBtn;
	}
	
}
