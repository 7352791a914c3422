/*
 * An Android activity that writes a comment or a reply and posts it through CyanSdk. It builds its
 * whole interface in code: a top bar with cancel and submit buttons, a text editor, and an
 * optional bottom bar with an emoji panel, an image attachment and a star rating. Submitting sends
 * the text, then fetches the user's profile and returns the posted comment's details to the caller
 * through setResult. Shared fields carry the score, the upload URL and the keyboard and editor
 * heights between the listeners. When the user is not logged in, a login popup or a login activity
 * is shown, and onActivityResult closes that popup again.
 */
package com.sohu.cyan.android.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.AttachementResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;
import com.sohu.cyan.android.sdk.ui.cmtpost.BorderLayout;
import com.sohu.cyan.android.sdk.ui.cmtpost.FaceRelativeLayout;
import com.sohu.cyan.android.sdk.ui.cmtpost.LoginMenu;
import com.sohu.cyan.android.sdk.ui.cmtpost.ResizeLayout;
import com.sohu.cyan.android.sdk.util.StringUtil;
import com.sohu.cyan.android.sdk.util.UnicodeUtil;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Cyan 默认评论发表界面
 * 通过Intent启动
 */
public class CyanPostCommentActivity extends Activity implements Handler.Callback{
	//自适应评论输入界面
	private ResizeLayout layout;
	//顶部工具栏
	private RelativeLayout toptoolbar;
	//评论框
	private EditText editview;
	//表情面板和工具栏的整体布局
	private LinearLayout bottomLayout;
	//底部工具栏
	private RelativeLayout bottomtoolbar;
	//表情面板
	private FaceRelativeLayout faceLayout;
	//图片附件按钮的布局
	private RelativeLayout picBack;
	//表情图标按钮
	private ImageButton faceBtn;
	//完成按钮
	public static ImageButton checkBtn;

	//评分
	private int score;
	
	//回复的页面id
	private long topicId;
	//回复的评论id
	private long replyId;
	//回复的评论者昵称
	private String replyNick;
	
	//匿名发表
	public static boolean anonymous;
	
	//附件地址 
	private String attachUrl;
	
	/**
	 * Read from the launching intent and copied unchanged into the result bundle.
	 */
	private long user_id;
	
	//各种控件的id，大多为增加布局规则方便
	private static int PIC_BTN = 1234;
	/**
	 * These view ids must stay distinct, because RelativeLayout rules and findViewById resolve
	 * siblings by them.
	 */
	private static int DEL_BTN = 1235;
	private static int FACE_BTN = 1236;
	private static int TOP_BAR = 1237;
	private static int BOTTOM_BAR = 1238;
	public static int EDIT_VIEW = 1239;
	
	/**
	 * True only after an uploaded image's preview was decoded; it switches the picture button
	 * between opening the picker and removing the attachment.
	 */
	private boolean picAttached = false;

	/**
	 * Height the window shrank by when the keyboard opened; 0 means no shrink has been seen yet,
	 * and reCountHeight then does nothing.
	 */
	private int keyboardHeight = 0;
	/**
	 * Editor height measured once after the first layout pass, used as the base for shrinking the
	 * editor.
	 */
	private int editviewHeight = 0;
	/**
	 * Set by popLogin and dismissed in onActivityResult when the login request returns.
	 */
	public static PopupWindow loginWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Missing long extras default to 0, so a replyId of 0 means a new comment rather than a
		// reply, which also picks the editor hint.
		Intent it = this.getIntent();
		
		topicId = it.getLongExtra("topic_id", 0L);
		replyId = it.getLongExtra("reply_id", 0L);
		replyNick = it.getStringExtra("reply_nick");
		user_id = it.getLongExtra("user_id", 0L);

		// Android requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Kept in a field because the touch and click listeners use it to show and hide the
		// keyboard.
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		layout = new ResizeLayout(this);
		layout.setOnResizeListener(resizeListener);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		initTop();
		//也可以通过配置显示底部
		if (CyanSdk.config.comment.showScore || CyanSdk.config.comment.uploadFiles || CyanSdk.config.comment.useFace) {
			initBottom();
			layout.addView(bottomLayout);
		}
		initEditView();
		//获得编辑框的高度
		editview.post(new Runnable(){
			public void run() {
				editviewHeight = editview.getHeight();
			}
		});
		
		layout.addView(toptoolbar);
		layout.addView(editview);
		
		// In resize mode the window shrinks when the keyboard opens, and ResizeLayout reports this
		// through resizeListener.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setContentView(layout);
	}
	
	/**
	 * 布局变化回调，
	 */
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
		
		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			// The first callback reports the size change from 0, which is the initial layout and
			// not a keyboard change.
			if(oldw == 0 || oldh == 0) {//第一次回调不进行处理
				return;
			}
			// Growth or no change means the keyboard or panel closed; only a shrink is measured.
			if (h >= oldh) {
				//隐藏表情面板时布局变化，不进行处理
				return;
			} 
			// Example: a height that drops from 1800 to 1100 px gives a keyboardHeight of 700.
			keyboardHeight = oldh - h;
			
			//重新计算表情和编辑界面的高度
			if(CyanSdk.config.comment.useFace)
			reCountHeight();
		}
	};
	
	/**
	 * 重新计算表情和编辑界面的高度
	 */
	private void reCountHeight() {
		if(keyboardHeight == 0) {
			return;
		}
		//设置表情面板的高度
		setfaceViewHeight();
		//控制编辑窗口的高度以保证发送按钮可以露出来
		ViewGroup.LayoutParams params = editview.getLayoutParams();
		// Example: editviewHeight 1500 and keyboardHeight 700 give an editor height of 800 px,
		// which keeps the bottom bar visible.
		params.height = editviewHeight - keyboardHeight ;
		editview.setLayoutParams(params);
	}

	private void setfaceViewHeight() {
		ViewGroup.LayoutParams faceParams = faceLayout.getLayoutParams();
		// The same fixed 241dp height the panel gets in initBottom.
		faceParams.height = WidgetUtil.dip2px(this, 241);
		faceLayout.setLayoutParams(faceParams);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open emoji panel and restores the closed-panel icon; only a second
		// press leaves the activity.
		if (CyanSdk.config.comment.useFace && faceLayout.getVisibility() == View.VISIBLE) {
			faceLayout.setVisibility(View.GONE);
			faceBtn.setImageBitmap(CyanSdk.ico32);
			faceBtn.setBackgroundResource(0);
			return;
		}
		super.onBackPressed();
	};
	
	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves every message unhandled.
		return false;
	}
	
	/**
	 * 初始化顶部工具栏
	 */
	private void initTop(){
		toptoolbar = new BorderLayout(this, 3);
		toptoolbar.setId(TOP_BAR);
		toptoolbar.setPadding(WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 5), WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 5));
		toptoolbar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
		
		ImageButton crossBtn = new ImageButton(this);
		
		// Static field, reassigned each time initTop runs.
		checkBtn = new ImageButton(this);
		RelativeLayout.LayoutParams bp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bp1.width = WidgetUtil.dip2px(this, 38);
		bp1.height = WidgetUtil.dip2px(this, 38);
		crossBtn.setLayoutParams(bp1);
		crossBtn.setAdjustViewBounds(true);
		crossBtn.setPadding(WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7));
		crossBtn.setScaleType(ScaleType.CENTER_INSIDE);
		
		RelativeLayout.LayoutParams bp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bp2.width = WidgetUtil.dip2px(this, 53);
		bp2.height = WidgetUtil.dip2px(this, 38);
		checkBtn.setLayoutParams(bp2);
		checkBtn.setAdjustViewBounds(true);
		checkBtn.setPadding(WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7));
		checkBtn.setScaleType(ScaleType.CENTER_INSIDE);
		
		
		crossBtn.setImageBitmap(CyanSdk.ico07);
		crossBtn.setBackgroundResource(0);
		checkBtn.setImageBitmap(CyanSdk.ico09);
		checkBtn.setBackgroundResource(0);
		
		crossBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before finishing so it does not stay open over the
				// previous screen.
				if(inputManager.isActive()) {
					inputManager.hideSoftInputFromWindow(editview.getWindowToken(), 0);
				}
				finish();
			}
		});
		checkBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				final String input = editview.getText().toString();

				final Bundle bundle = new Bundle();

				// Whitespace-only input shows a toast and sends nothing; the button is still
				// clickable at this point.
				if(input.trim().length() == 0) {
					Toast.makeText(CyanPostCommentActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
					return;
				}
				//对评论中包含UNICODE字符进行掩码处理
				final String txt;
				// With the emoji option on, the text is masked by UnicodeUtil before it is sent
				// and stored in the result.
				if(CyanSdk.config.comment.emoji){
					txt= UnicodeUtil.maskEmoji(input);
				}else{
					txt = input;
				}
				// Disabled to block a second submit while the request runs; each success, failure
				// and catch path below enables it again.
				checkBtn.setClickable(false);

				// The submit callback does not finish the activity itself: it fetches the user's
				// profile so the result can carry the avatar URL and nickname.
				CyanRequestListener<SubmitResp> listener = new CyanRequestListener<SubmitResp>(){

					@Override
					public void onRequestSucceeded(final SubmitResp submitData) {
						try {
							CyanSdk.getInstance(CyanPostCommentActivity.this).getUserInfo(new CyanRequestListener<UserInfoResp>() {

								@Override
								public void onRequestSucceeded(UserInfoResp data) {

									bundle.putString("img_url", data.img_url);
									bundle.putString("nickname", data.nickname);
									bundle.putLong("comment_id", submitData.id);
									bundle.putString("content", txt);
									bundle.putString("attachUrl", attachUrl);
									bundle.putInt("score", score);
									bundle.putBoolean("anonymous", anonymous);
									bundle.putLong("user_id", user_id);

									// After an anonymous post the SDK's access token is cleared.
									if (anonymous){
										CyanSdk.getInstance(CyanPostCommentActivity.this).setAccessToken(null);
									} 
									// The launching intent is returned with the extras added, so
									// the caller gets back its own extras plus the comment fields.
									CyanPostCommentActivity.this.setResult(RESULT_OK, getIntent().putExtras(bundle));
									CyanPostCommentActivity.this.finish();
									checkBtn.setClickable(true);
								}

								@Override
								public void onRequestFailed(CyanException e) {
									// A not-logged-in error opens the login flow; other errors
									// show their message.
									if(e.error_code == CyanException.CE_NOT_LOGIN) {
										popLogin();
									} else {
										Toast.makeText(CyanPostCommentActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
									}
									checkBtn.setClickable(true);
								}
							});
						} catch (CyanException e) {
							// A CyanException thrown synchronously by getUserInfo opens login only
							// for the not-logged-in code; other codes re-enable the button without
							// a message.
							if(e.error_code == CyanException.CE_NOT_LOGIN) {
								popLogin();
							}
							checkBtn.setClickable(true);
						}
					}

					@Override
					public void onRequestFailed(CyanException e) {
						if(e.error_code == CyanException.CE_NOT_LOGIN) {
							popLogin();
						} else {
							Toast.makeText(CyanPostCommentActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
						}
						checkBtn.setClickable(true);
					}
				};
				
				try {
					// The listener receives the asynchronous result; a CyanException thrown during
					// the call itself is handled by the catch below.
					CyanSdk.getInstance(CyanPostCommentActivity.this).submitComment(topicId, txt, replyId, attachUrl, 42, score, "metadata", listener);
				} catch (CyanException e) {
					if(e.error_code == CyanException.CE_NOT_LOGIN) {
						popLogin();
					}
					checkBtn.setClickable(true);
				}
			}
		});

		
		
		
		
		toptoolbar.addView(crossBtn);
		toptoolbar.addView(checkBtn);
		
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, WidgetUtil.dip2px(this, 48));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		toptoolbar.setLayoutParams(params);
	}
	
	private void popLogin() {
		Config config = CyanSdk.config;

		// The popup menu is used when any login provider flag is set, SSO login is off, or an
		// anonymous token is configured. Otherwise the configured login activity is started.
		if(config.login.QQ ||config.login.SINA || config.login.SOHU || !config.login.SSOLogin || !StringUtil.isBlank(config.comment.anonymous_token)) {
			View menuView = new LoginMenu(this);
			loginWindow = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
			// The full-screen popup is anchored on the root layout and centred.
			loginWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
			loginWindow.setBackgroundDrawable(new PaintDrawable());
			loginWindow.setFocusable(true);
			loginWindow.setOutsideTouchable(false);

			menuView.setFocusable(true);
			menuView.setFocusableInTouchMode(true);
			// The login menu does not need the keyboard, so the input method stays out of the
			// popup.
			loginWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			loginWindow.update();
		} else {
			Intent intent = new Intent(this, CyanSdk.config.login.loginActivityClass);
			// The request code lets onActivityResult recognise the login result and dismiss the
			// popup.
			startActivityForResult(intent, CyanSdk.OAUTH_RESULT_CODE);
		}

	}
	
	private InputMethodManager inputManager;
	private void initEditView(){
		editview = new EditText(this);
		editview.setId(EDIT_VIEW);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Placing the editor below the top bar and above the bottom bar makes it fill the space
		// between them.
		lp.addRule(RelativeLayout.BELOW,TOP_BAR);
		lp.addRule(RelativeLayout.ABOVE, BOTTOM_BAR);
		editview.setLayoutParams(lp);
		
		editview.setGravity(Gravity.TOP);
		
		if(replyId > 0) {
			editview.setHint("回复:@" + replyNick);
		} else {
			editview.setHint("我来说两句...");
		}
		
		editview.setBackgroundColor(CyanSdk.config.ui.edit_cmt_bg);
		
		editview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The emoji button switches the window to pan mode, so touching the editor
				// switches back to resize mode.
				CyanPostCommentActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // 点击编辑区域的时候变换程序状态 
	            // The emoji panel is hidden only if the keyboard actually opened, so the user is
	            // never left with neither.
	            boolean keyboardShown = inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);

	            if (CyanSdk.config.comment.useFace){
            	
	            	if(keyboardShown){//隐藏表情面板
	            		faceLayout.setVisibility(View.GONE);
	            	}
	            	faceBtn.setImageBitmap(CyanSdk.ico32);
	        		faceBtn.setBackgroundResource(0);
	            }
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
	}
	/**
	 * 初始化底部工具栏包括评分、上传附件、表情，表情面板
	 */
	private void initBottom(){
		// A vertical stack holding the toolbar and, below it, the emoji panel.
		bottomLayout = new LinearLayout(this);
		bottomLayout.setId(BOTTOM_BAR);
		
		bottomtoolbar = new BorderLayout(this, 0);
		bottomtoolbar.setPadding(WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 5), WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 5));
		bottomtoolbar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
		
		//----------表情面板--------------
		faceLayout = new FaceRelativeLayout(this);
		// The panel starts hidden at 241dp and is shown only by the emoji button.
		LinearLayout.LayoutParams bp1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, WidgetUtil.dip2px(this, 241));
		faceLayout.setLayoutParams(bp1);
		faceLayout.setVisibility(View.GONE);
		
		//----------表情按钮--------------
		faceBtn = new ImageButton(this);
		faceBtn.setId(FACE_BTN);
		faceBtn.setImageBitmap(CyanSdk.ico32);
		faceBtn.setBackgroundResource(0);
		
		RelativeLayout.LayoutParams pb = new RelativeLayout.LayoutParams(
				WidgetUtil.dip2px(this, 47),
				WidgetUtil.dip2px(this, 38));
		pb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The button is placed in the toolbar only when emoji is enabled, but its listener is
		// always set.
		if(CyanSdk.config.comment.useFace)
		bottomtoolbar.addView(faceBtn,pb);
		// Toggles between the emoji panel and the keyboard, swapping icon ico32 (panel closed) and
		// ico33 (panel open) and the soft-input mode.
		faceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (faceLayout.getVisibility() == View.VISIBLE) {
					faceLayout.setVisibility(View.GONE);
					faceBtn.setImageBitmap(CyanSdk.ico32);
					faceBtn.setBackgroundResource(0);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					inputManager.showSoftInput(editview, InputMethodManager.SHOW_FORCED);
				} else {
					faceBtn.setImageBitmap(CyanSdk.ico33);
					faceBtn.setBackgroundResource(0);
					
					//显示表情面板
					faceLayout.setVisibility(View.VISIBLE);
					// While the panel is open the window pans instead of resizing, and the
					// keyboard is closed so only the panel shows.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					//关闭软键盘
					if(inputManager.isActive()) {
						inputManager.hideSoftInputFromWindow(editview.getWindowToken(), 0);
					}
				}

			}
		});
		
		//---------图片上传按钮--------------
		if(CyanSdk.config.comment.uploadFiles){
			// Container that holds the picture button and the small delete marker drawn over its
			// top-right corner.
			picBack = new RelativeLayout(this);
			LayoutParams lpb = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpb.addRule(RelativeLayout.RIGHT_OF , FACE_BTN);
			lpb.setMargins(WidgetUtil.dip2px(this, 10), 0, 0, 0);
			bottomtoolbar.addView(picBack, lpb);
			
			ImageButton picBtn = new ImageButton(this);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WidgetUtil.dip2px(this, 47),WidgetUtil.dip2px(this, 38));
			picBtn.setLayoutParams(param);
			picBtn.setId(PIC_BTN);
			picBtn.setAdjustViewBounds(true);
			picBtn.setScaleType(ScaleType.CENTER_INSIDE);
			picBtn.setPadding(WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7), WidgetUtil.dip2px(this, 7));
			picBack.addView(picBtn);
			
			ImageView delBtn = new ImageView(this);
			delBtn.setId(DEL_BTN);
			// Invisible until an upload succeeds.
			delBtn.setVisibility(View.INVISIBLE);
			LayoutParams lp = new RelativeLayout.LayoutParams(
					WidgetUtil.dip2px(this, 15),WidgetUtil.dip2px(this, 15));
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_RIGHT,PIC_BTN);
			lp.setMargins(0, WidgetUtil.dip2px(this, 4), WidgetUtil.dip2px(this, 4), 0);
			delBtn.setLayoutParams(lp);
			delBtn.setImageDrawable(CyanSdk.ico27);
			picBack.addView(delBtn);
			
			picBtn.setImageBitmap(CyanSdk.ico11);
			picBtn.setBackgroundResource(0);
			picBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// picAttached switches the button's role. When an image is attached, a tap removes
					// it and clears attachUrl instead of opening the picker.
					if(picAttached){
						// The views are looked up again by id instead of using the locals captured
						// when they were built.
						ImageView picBtn = (ImageView) bottomtoolbar.findViewById(PIC_BTN);
						ImageView delBtn = (ImageView) bottomtoolbar.findViewById(DEL_BTN);
						if(delBtn.getVisibility() == View.VISIBLE){
							delBtn.setVisibility(View.INVISIBLE);
						}
						picBtn.setScaleType(ScaleType.CENTER_INSIDE);
						picBtn.setImageBitmap(CyanSdk.ico11);
						attachUrl = null;
						picAttached = false;
					} else {
						// Opens an image picker with request code 1; onActivityResult uploads the
						// chosen file.
						Intent intent = new Intent();
		     
						/* 开启Pictures画面Type设定为image */
						intent.setType("image/*");
		     
						/* 使用Intent.ACTION_GET_CONTENT这个Action */
						intent.setAction(Intent.ACTION_GET_CONTENT);
		     
						/* 取得相片后返回本画面 */
						startActivityForResult(intent, 1);
					}
				}
			});
			
		}
		
		//---------评分按钮-----------
		if (CyanSdk.config.comment.showScore) {
			
			RatingBar rating = new RatingBar(this);
			
			// One bitmap per layer: background and secondaryProgress use ico23, progress uses
			// ico24.
			Bitmap[] images = new Bitmap[3];

			images[0] = CyanSdk.ico23;
			
			images[1] = CyanSdk.ico23;
			
			images[2] = CyanSdk.ico24;

			// Width fits five copies of the star bitmap, matching setNumStars(5); for example a 40
			// px star gives 200 px.
			RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(
					images[0].getWidth() * 5,
					images[0].getHeight());
			lpr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpr.addRule(RelativeLayout.CENTER_VERTICAL);
			rating.setLayoutParams(lpr);

			int[] requiredIds = { android.R.id.background, android.R.id.secondaryProgress,
					android.R.id.progress }; // from bottom to top
			float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };

			Drawable[] layers = new Drawable[requiredIds.length];
			for (int i = 0; i < requiredIds.length; i++) {

				ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(roundedCorners, null,
						null));
				// REPEAT tiles the star across the width, and CLAMP stretches its edge pixels
				// vertically.
				BitmapShader bitmapShader = new BitmapShader(images[i],
						android.graphics.Shader.TileMode.REPEAT,
						android.graphics.Shader.TileMode.CLAMP);
				sd.getPaint().setShader(bitmapShader);

				// The clip drawable shows only the left part set by its level, so the progress
				// layers cover just the selected stars.
				ClipDrawable cd = new ClipDrawable(sd, Gravity.LEFT,
						ClipDrawable.HORIZONTAL);
				// The background layer is left unclipped so every star outline always shows.
				if (i == 0) { // bottom layer, background drawable should be a
								// ShapeDrawable
					layers[i] = sd;
				} else {
					layers[i] = cd;
				}

			}

			LayerDrawable ld = new LayerDrawable(layers);
			for (int i = 0; i < requiredIds.length; i++) {
				// Layers are tagged by index with the android ids the RatingBar looks for when it
				// finds its background and progress layers.
				ld.setId(i, requiredIds[i]);
			}

			rating.setProgressDrawable(ld);

			rating.setNumStars(5);
			// With whole-star steps the int cast below loses nothing; score stays 0 if the bar is
			// never touched.
			rating.setStepSize(1);
			// listener
			rating.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					score = (int) rating;
				}

			});

			bottomtoolbar.addView(rating);
		}
		bottomLayout.addView(bottomtoolbar);
		
		// The panel is appended under the toolbar only when emoji is enabled.
		if (CyanSdk.config.comment.useFace)
			bottomLayout.addView(faceLayout);
		
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setLayoutParams(params);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//如果调用其他程序补货的图片
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			final ImageView picBtn = (ImageView) bottomtoolbar.findViewById(PIC_BTN);
			// A null path is turned into a CyanException, so the catch below shows a toast instead
			// of starting an upload.
			final String path = getAbsoluteImagePath(data.getData());
			try {
				if (path == null) {
					throw new CyanException(-1, "无法读取所选图片");
				}
				// The upload runs asynchronously; the preview and delete marker change only in its
				// success callback.
				CyanSdk.getInstance(this).attachUpload(new File(path), new CyanRequestListener<AttachementResp>(){

					@Override
					public void onRequestSucceeded(AttachementResp data) {
						// attachUrl is set as soon as the upload succeeds, before the preview is
						// decoded. picAttached becomes true only if the local file can be reopened.
						attachUrl = data.url;
						try {

							// The full-size image is decoded from the local file and shown
							// stretched in the button.
							FileInputStream fis = new FileInputStream(path);
							picBtn.setScaleType(ImageView.ScaleType.FIT_XY);
							picBtn.setImageBitmap(BitmapFactory.decodeStream(fis));
							fis.close();
							picAttached = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
						// 显示删除按钮
						ImageView delBtn = (ImageView) bottomtoolbar.findViewById(DEL_BTN);
						// The delete marker is shown after every successful upload, whether or not
						// the preview was decoded.
						delBtn.setVisibility(View.VISIBLE);
					}

					@Override
					public void onRequestFailed(CyanException e) {
						Toast.makeText(CyanPostCommentActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
					}});
			} catch (CyanException e) {
				Toast.makeText(this, e.error_msg, Toast.LENGTH_SHORT).show();
			}
		}
		// The popup is dismissed for any result code, success or not.
		if(requestCode == CyanSdk.OAUTH_RESULT_CODE) {

			if (loginWindow != null) {
				loginWindow.dismiss();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Queries the content resolver and returns the file path from the first row's _data column,
	 * which the Audio constant shares with images. It returns null if the cursor is null or empty,
	 * and getColumnIndexOrThrow throws if the column is missing.
	 */
	private String getAbsoluteImagePath(Uri uri) {
		String fileName = null;
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				fileName = cursor.getString(column_index);
			}
			cursor.close();
		}
		return fileName;
	}

}
