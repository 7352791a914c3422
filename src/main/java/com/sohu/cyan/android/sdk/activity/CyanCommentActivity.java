/*
 * Shows the comment list for one topic in a full-screen activity, lets the user "ding" (like)
 * comments and reply to them, and adds the user's newly posted comment to the list. onCreate
 * builds a white list area between a top bar with a back button and a bottom bar whose text button
 * opens CyanPostCommentActivity. viewComments loads the first page of hot and latest comments
 * through CyanSdk into MyAdapter and keeps every comment in the id-keyed cache. Scrolling to the
 * footer loads the next page, and each time scrolling stops, avatars and attachment thumbnails are
 * downloaded for the rows then on screen. After a post returns RESULT_OK in the "floor" style,
 * onActivityResult rebuilds the new comment, with its reply chain taken from the cache, and puts
 * it first among the latest comments.
 */
package com.sohu.cyan.android.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.api.CyanSdk.CommentActionType;
import com.sohu.cyan.android.sdk.entity.Attachment;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.entity.Passport;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.ImageDownloader;
import com.sohu.cyan.android.sdk.http.ImageRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.ImageResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.TextButton;
import com.sohu.cyan.android.sdk.ui.cmtview.BorderLineLinearLayout;
import com.sohu.cyan.android.sdk.ui.cmtview.FloorItem;
import com.sohu.cyan.android.sdk.ui.cmtview.ImagePopWindow;
import com.sohu.cyan.android.sdk.ui.cmtview.IndentItem;
import com.sohu.cyan.android.sdk.ui.cmtview.IndentListItem;
import com.sohu.cyan.android.sdk.ui.cmtview.ListHead;
import com.sohu.cyan.android.sdk.ui.cmtview.ListItem;
import com.sohu.cyan.android.sdk.ui.cmtview.PopWindow;
import com.sohu.cyan.android.sdk.util.CollectionUtil;
import com.sohu.cyan.android.sdk.util.DatabaseHelper;
import com.sohu.cyan.android.sdk.util.FaceConversionUtil;
import com.sohu.cyan.android.sdk.util.StringUtil;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class CyanCommentActivity extends Activity implements OnScrollListener {
    // Fixed view ids. The row classes (ListItem, IndentListItem, ListHead, PopWindow) must assign
    // the same ids, because rows and popups are searched with findViewById using these values;
    // FLOOR_VIEW, ATTACHIM_ID and NEXTPAGE are assigned to views created in this class.
    private static int EDIT_ID = 9001;
    private static int FLOOR_VIEW = 9014;
    private static int NEXTPAGE = 9015;
    public static int SCORE = 9017;
    private static int ATTACHIM_ID = 9018;
    public static int FOOT_LAYOUT = 9010;
    public static int USER_ID = 9002;
    public static int CONTENT_ID = 9003;
    public static int NICKNAME_ID = 9004;
    public static int TIME=9005;
    public static int TITLE_ID=9006;
    public static int COUNT=9007;
    public static int DING=9008;
    public static int REPLY_ID=9009;
    // Adapter position of the last visible row, including the footer; onScroll writes it and
    // onScrollStateChanged compares it with the adapter count to see whether the footer is
    // showing.
    private int lastItem;
    private static View clickPos;
    // Shared helper passed to every ImageDownloader created here; onCreate sets it before the list
    // or any download exists.
    private static DatabaseHelper dbh;
    // Formats create_time milliseconds as year-month-day hour:minute in the device locale, for top
    // comments and indent-style replies.
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    // Every comment seen so far, keyed by comment_id, including nested replies. onActivityResult
    // walks reply_id links through this map, so every comment that can be replied to has to be
    // stored here first.
    private Map<Long, Comment> cache = new HashMap<Long, Comment>();
    private String topicSourceId;
    private String topicTitle;
    // Starts from the intent extra and is replaced by the server's topic_id once the first load
    // succeeds; paging, dings and new posts all use this value.
    private long topicId;
    // Id of the comment being replied to, 0 for a new top-level comment; editComment sets it, and
    // onActivityResult reads it and walks it back to 0.
    private long replyId;
    private String replyName;
    // The first load counts as page 1, so the first extra request asks for page 2.
    private int curPageNo = 1;
    // Stays 0 until the first load succeeds, so curPageNo < totalPageNo is false and no paging can
    // start before the list exists.
    private int totalPageNo = 0;

    private LinearLayout commentView;
    private ListView cmtView;
    private RelativeLayout layout;
    private LinearLayout toolbarll;
    private LinearLayout backtoolbarll;
    
    // Reads the topic extras, builds the three views, starts loading comments and shows the
    // layout. initCommentView has to run before viewComments, because viewComments adds the
    // ListView into commentView. requestWindowFeature runs before setContentView, as Android
    // requires.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created before viewComments so that image downloads started after the
        // first load have it.
        dbh = new DatabaseHelper(CyanCommentActivity.this);
        topicSourceId = getIntent().getStringExtra("topicSourceId");
        topicTitle = getIntent().getStringExtra("topicTitle");
        // Missing extra gives 0; the load in viewComments finds the topic by topicSourceId and
        // title, then overwrites this id.
        topicId = getIntent().getLongExtra("topicId", 0l);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initCommentView();
        initBottomToolbar();
        initTopToolBar();
        layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // commentView is added first so the two toolbars, added after it, are drawn above it; its
        // margins keep it clear of them.
        layout.addView(commentView);
        layout.addView(toolbarll);
        layout.addView(backtoolbarll);
        viewComments();
        setContentView(layout);
    }

    // Handles the result of CyanPostCommentActivity. Only RESULT_OK in the "floor" style changes
    // the list; in any other style the posted comment does not appear until a reload. The new
    // Comment is rebuilt from the extras rather than fetched from the server.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if(CyanSdk.config.ui.style.equals("floor")) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Comment firstCmt=new Comment();
                firstCmt.passport = new Passport();
                firstCmt.comments=new ArrayList<Comment>();
                Bundle data = intent.getExtras();
                firstCmt.comment_id = data.getLong("comment_id");
                firstCmt.content = data.getString("content");
                firstCmt.score= data.getInt("score");
                // The local clock stands in for the server time, so the row shows the moment the
                // result arrived.
                firstCmt.create_time = System.currentTimeMillis();
                firstCmt.passport.img_url = data.getString("img_url");
                firstCmt.passport.nickname = data.getString("nickname");
                Boolean anonymous = data.getBoolean("anonymous");
                String attachurl=data.getString("attachUrl");
                // Only one attachment is kept, at index 0, matching how rows and loadVisibleImage
                // read attachments.get(0).
                if(StringUtil.isNotBlank(attachurl))
                {
                    firstCmt.attachments=new ArrayList<Attachment>();
                    Attachment attachImage=new Attachment();
                    attachImage.url=attachurl;
                    firstCmt.attachments.add(0, attachImage);
                }
                // Walks up the reply chain from the replied comment to the root, adding each
                // ancestor in order, nearest first. Example: replying to C, whose reply_id is B,
                // whose reply_id is A, which has reply_id 0, gives comments = [C, B, A]. The loop
                // leaves replyId at 0 for the next post, and each id on the chain must already be
                // in cache.
                firstCmt.reply_id = replyId;
                while (replyId != 0L) {
                    firstCmt.comments.add(cache.get(replyId));
                    replyId = cache.get(replyId).reply_id;
                }
                // The ListView wraps MyAdapter in a HeaderViewListAdapter because of the footer,
                // so the real adapter is unwrapped here.
                HeaderViewListAdapter ha = (HeaderViewListAdapter) cmtView.getAdapter();
                MyAdapter myAdapter = (MyAdapter) ha.getWrappedAdapter();
                // Cached so that a later reply to this new comment can walk its chain.
                cache.put(firstCmt.comment_id, firstCmt);
                // A head value other than 0 puts the comment first among the latest comments, at
                // adapter position hots.size() + 2.
                myAdapter.addItem(firstCmt,1);
                myAdapter.notifyDataSetChanged();
                // The scroll to the top is delayed 200 ms so the list can first lay out the
                // changed data.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        cmtView.setSelection(0);
                        cmtView.getChildAt(0);
                    }
                }, 200);
                // A post made anonymously clears the SDK access token afterwards, so later actions
                // are not tied to that post's login.
                if (anonymous) {
                    CyanSdk.getInstance(CyanCommentActivity.this).setAccessToken(null);
                }
            }
        }
        // The superclass is called for every result, including ones ignored above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Removes child views and drops the layout and bottom toolbar references before the superclass
    // tears the activity down.
    protected void onDestroy() {
        this.commentView.removeAllViews();
        this.layout.removeAllViews();
        this.layout = null;
        this.toolbarll.removeAllViews();
        this.toolbarll = null;
        super.onDestroy();
    }

    // Builds the bottom bar. It is aligned to the parent bottom, and its single TextButton starts
    // a new top-level comment.
    private void initBottomToolbar() {

        toolbarll = new BorderLineLinearLayout(this,0);
        toolbarll.setPadding(WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 12.5f),
                WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 12.5f));
        toolbarll.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
        TextButton et=new TextButton(this);
        et.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reply id 0 and an empty name mean the post is not a reply; onActivityResult then
                // attaches no chain.
                editComment(0, "");
            }
        });
        toolbarll.addView(et);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        toolbarll.setLayoutParams(params);
    }

    // Builds the top bar, aligned to the parent top, with a 35 dp image button that closes the
    // activity.
    private void initTopToolBar() {
        backtoolbarll=new BorderLineLinearLayout(this,3);
        backtoolbarll.setPadding(WidgetUtil.dip2px(this, 15), WidgetUtil.dip2px(this, 5),0,
            WidgetUtil.dip2px(this, 5));
        backtoolbarll.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
        ImageButton backBtn=new ImageButton(this);
        backBtn.setLayoutParams(new ViewGroup.LayoutParams(WidgetUtil.dip2px(this, 35), WidgetUtil.dip2px(this, 35)));
        getResources().getAssets();
        backBtn.setAdjustViewBounds(true);
        backBtn.setScaleType(ScaleType.CENTER_INSIDE);
        backBtn.setPadding(WidgetUtil.dip2px(this, 6.5f), WidgetUtil.dip2px(this, 6.5f), WidgetUtil.dip2px(this, 6.5f), WidgetUtil.dip2px(this, 6.5f));
        backBtn.setImageBitmap(CyanSdk.ico05);
        backBtn.setBackgroundResource(0);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Finishing returns to the caller without a result.
                CyanCommentActivity.this.finish();
            }
        });
        backtoolbarll.addView(backBtn);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backtoolbarll.setLayoutParams(params);
    }

    // Creates the white container that later holds the ListView.
    private void initCommentView() {
        commentView = new LinearLayout(this);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The 45 dp top and 55 dp bottom margins leave room for the top and bottom bars that
        // overlap it in the RelativeLayout.
        lp.setMargins(0, WidgetUtil.dip2px(this, 45), 0, WidgetUtil.dip2px(this, 55));
        commentView.setLayoutParams(lp);
        commentView.setBackgroundColor(Color.WHITE);
    }

    // Creates the ListView with its hidden loading footer, then asks CyanSdk to load the topic
    // with the configured page sizes, style, order, depth and sub-reply size. The adapter is
    // created only in the success callback, so until then the list has no rows.
    @SuppressWarnings("unchecked")
    private void viewComments() {
        cmtView = new ListView(this);
        // Descendants cannot take focus, so taps reach the row children's own click listeners
        // rather than moving list focus into the rows.
        cmtView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        cmtView.setFocusable(true);
        AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        cmtView.setPadding(WidgetUtil.dip2px(this, 10), 0, 0, WidgetUtil.dip2px(this, 10));
        cmtView.setLayoutParams(lp1);
        cmtView.setBackgroundColor(Color.WHITE);
        cmtView.setDivider(null);
        // The footer button shows a loading label. It starts GONE and is made visible only while
        // getNextPage fetches a page; its id lets both methods find it again.
        Button nextpage = new Button(CyanCommentActivity.this);
        nextpage.setText("加载中...");
        nextpage.setBackgroundDrawable(null);
        nextpage.setVisibility(View.GONE);
        nextpage.setFocusable(false);
        nextpage.setId(NEXTPAGE);
        AbsListView.LayoutParams lp3 = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        nextpage.setLayoutParams(lp3);
        nextpage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Asks for the first page of hot and latest comments; the callback then builds the
        // adapter, and scroll handling starts only after that.
        CyanSdk.getInstance(CyanCommentActivity.this).statListLoadTopic(topicSourceId, null, topicTitle, null, CyanSdk.config.comment.latestsize,
        		CyanSdk.config.comment.hotssize,CyanSdk.config.ui.style,CyanSdk.config.ui.order,CyanSdk.config.ui.depth,CyanSdk.config.ui.sub_size, new CyanRequestListener<TopicLoadResp>() {
            @Override
            public void onRequestSucceeded(TopicLoadResp data) {
                // Later paging and ding requests need the server id, which may differ from the
                // intent extra.
                topicId = data.topic_id;
                List<Comment> hots = data.hots;
                List<Comment> latests = data.comments;
                // Total page count that caps paging in onScrollStateChanged.
                totalPageNo = data.total_page_no;
                cacheData(hots);
                cacheData(latests);
                // The adapter keeps these two lists and adds to latests in place, so pages loaded
                // later extend the same list.
                MyAdapter myAdapter = new MyAdapter(hots, latests);
                cmtView.setAdapter(myAdapter);
                cmtView.setOnScrollListener(CyanCommentActivity.this);
                // The first rows get their images once the list has laid them out, without a
                // scroll.
                cmtView.post(new Runnable() {
                    public void run() {
                        loadVisibleImage();
                    }
                });
            }
            // On failure only a toast is shown; the list keeps no adapter and no scroll listener,
            // so no paging or image loading follows.
            public void onRequestFailed(CyanException e) {
                Toast.makeText(CyanCommentActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
            }
        });
        
        // The footer is added when the ListView is built, so positions from getAdapter afterwards
        // go through a HeaderViewListAdapter.
        cmtView.addFooterView(nextpage);
        commentView.addView(cmtView);
    }

    // Stores each top-level comment and each of its direct replies in cache under comment_id; a
    // duplicate id replaces the earlier entry. Replies nested deeper than one level are not
    // visited.
    private void cacheData(List<Comment> commentList) {
        for (Comment comment : commentList) {
            cache.put(comment.comment_id, comment);
            if (CollectionUtil.isNotEmpty(comment.comments)) {
                int size = comment.comments.size();
                // Together with the put after the loop, this stores every element from index 0 to
                // size - 1. The isNotEmpty check keeps size - 1 from being -1.
                for (int i = 0; i < size - 1; i++) {
                    cache.put(comment.comments.get(i).comment_id, comment.comments.get(i));
                }
                cache.put(comment.comments.get(size - 1).comment_id, comment.comments.get(size - 1));
            }
        }
    }


    // Called when the scroll state changes. It first checks for paging, then loads images once the
    // list settles.
    @SuppressWarnings("unused")
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        HeaderViewListAdapter ha = (HeaderViewListAdapter) cmtView.getAdapter();
        MyAdapter myAdapter = (MyAdapter) ha.getWrappedAdapter();
        // The footer sits at the position equal to the wrapped adapter's count, so a lastItem
        // equal to the count means the footer is on screen. Example: 2 hots and 3 latests give a
        // count of 7; rows 3 to 7 visible makes lastItem 7, and a page is fetched if curPageNo <
        // totalPageNo.
        if (lastItem == myAdapter.getCount() && curPageNo < totalPageNo) {
            Button nextPage = (Button) CyanCommentActivity.this.findViewById(NEXTPAGE);
            nextPage.setVisibility(View.VISIBLE);
            getNextPage(myAdapter);
        }
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Avatars and attachments are fetched after the first load and once scrolling
                // stops, for the rows then on screen.
                loadVisibleImage();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    // Two URL forms of attachment images that have a smaller variant, used to fetch thumbnails
    // instead of full images.
    Pattern pattern1=Pattern.compile("http://img\\.itc\\.cn/.*");
    Pattern pattern2=Pattern.compile("http://comment\\.bjcnc\\.(scs|img)\\.sohucs\\.com/.*");
    // For every child view on screen, finds its comment, starts an avatar download and, if the
    // comment has an attachment, a thumbnail download. The results go into the ImageViews of that
    // row.
    private void loadVisibleImage() {
        int firstPosition = cmtView.getFirstVisiblePosition();
        int count = cmtView.getChildCount();
        for (int i = 0; i < count; i++) {
            HeaderViewListAdapter ha = (HeaderViewListAdapter) cmtView.getAdapter();
            MyAdapter myAdapter = (MyAdapter) ha.getWrappedAdapter();
            // Child index i corresponds to adapter position firstPosition + i; titles and
            // positions past the data give null.
            Comment comment = (Comment) myAdapter.getItem(firstPosition + i);
            // Title rows and the footer have no comment, so they get no downloads.
            if (comment == null) {
                continue;
            }
            View viewItem = cmtView.getChildAt(i);
            // The ImageView is fetched before the download starts and checked in the callback,
            // because the row may be reused for another comment by the time the image arrives.
            if (StringUtil.isNotBlank(comment.passport.img_url)) {
                final ImageView idView = (ImageView) viewItem.findViewById(USER_ID);
                ImageDownloader download = new ImageDownloader(dbh, new ImageRequestListener() {
                    public void onRequestSucceeded(ImageResp bitmap) {
                        // A row recycled for another comment meanwhile carries another url tag.
                        if(idView==null || !comment.passport.img_url.equals(idView.getTag())) {
                            return;
                        }
                        idView.setImageBitmap(bitmap.bitmap);
                    }

                    public void onRequestFailed(CyanException e) {
                        Log.e("download pic error", e.error_msg);
                    }
                });
                download.execute(comment.passport.img_url);
            }
            // Only the first attachment is loaded, into the ImageView that getContentView added
            // with ATTACHIM_ID.
            if(CollectionUtil.isNotEmpty(comment.attachments)){
            	final Attachment attachment=comment.attachments.get(0);
            	final ImageView attachIm=(ImageView)viewItem.findViewById(ATTACHIM_ID);
            	ImageDownloader download = new ImageDownloader(dbh, new ImageRequestListener() {
                    public void onRequestSucceeded(ImageResp bitmap) {
                        if(attachIm==null) {
                            return;
                        }
                        attachIm.setImageBitmap(bitmap.bitmap);
                    }

                    public void onRequestFailed(CyanException e) {
                        Log.e("download pic error", e.error_msg);
                    }
                });
            	// Chooses the thumbnail URL: the first form gets a "_c120" suffix, and the second
            	// form keeps its path after the host suffix under a fixed 75x75 fill prefix. Any
            	// other URL is fetched unchanged.
            	Matcher matcher1=pattern1.matcher(attachment.url);
            	Matcher matcher2=pattern2.matcher(attachment.url);
            	String backUrl;
            	if(matcher1.matches())
            	{
            		backUrl=attachment.url+"_c120";
            	}
            	else if(matcher2.matches())
            	{
            		// Splitting on the host suffix leaves the path in element 1. Example: a
            		// second-form URL ending in "/a/b.jpg" becomes the fixed prefix followed by
            		// "/a/b.jpg".
            		String[] strarray = attachment.url.split("sohucs\\.com");
            		backUrl="http://comment.bjcnc.img.sohucs.com/c_fill,w_75,h_75,a_auto"
            		 +strarray[1];
            	}else{
            		// URLs of neither form are fetched at full size and scaled into the 75 dp
            		// view.
            		backUrl=attachment.url;
            	}
                download.execute(backUrl);
            }
        }
    }

    // Records the position of the last visible row, counting the footer. Example: first visible 3
    // with 5 visible rows gives lastItem 7.
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    // Fetches the next page of latest comments for topicId with the configured size and style. It
    // adds them at the end of the adapter's latest list and hides the loading footer.
    private void getNextPage(final MyAdapter myAdapter) {
        // The page number advances before the request, and the failure path steps it back.
        curPageNo++;
        CyanSdk.getInstance(CyanCommentActivity.this).getTopicComments(topicId, CyanSdk.config.comment.latestsize, curPageNo,
        		CyanSdk.config.ui.style,CyanSdk.config.ui.order,CyanSdk.config.ui.depth,CyanSdk.config.ui.sub_size, new CyanRequestListener<TopicCommentsResp>() {
            @Override
            public void onRequestSucceeded(TopicCommentsResp data) {
            	Button nextPage=null;
            	// A NullPointerException in updating the list is caught and logged with the data,
            	// adapter and footer, so the callback does not crash the activity.
            	try{
            		CyanCommentActivity.this.cacheData(data.comments);
                    for (Comment comment : data.comments) {
                    	myAdapter.addItem(comment,0);
                    }
                    myAdapter.notifyDataSetChanged();
                    nextPage = (Button) CyanCommentActivity.this.findViewById(NEXTPAGE);
                    nextPage.setVisibility(View.GONE);
            	}catch(NullPointerException e){
            		// The log shows which of the three values was null, for example the footer
            		// after the activity's views were removed.
            		Log.e("cyan", "get next page error,data:" + data + ",myAdapter:" + myAdapter + ",nextPage:" + nextPage);
            	}
            }

            // Shows the error message, restores the page number and hides the footer.
            public void onRequestFailed(CyanException e) {
                Toast.makeText(CyanCommentActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
                // The failed page is requested again on the next scroll to the footer.
                curPageNo--;
                Button nextPage = (Button) CyanCommentActivity.this.findViewById(NEXTPAGE);
                nextPage.setVisibility(View.GONE);
            }
        });
    }

    // Adapter over the hot and latest lists. Position 0 is the hot title, positions 1 to
    // hots.size() are hots, hots.size()+1 is the "all comments" title, and the rest are latests.
    // Example: 2 hots and 3 latests give positions 0 title, 1-2 hots, 3 title, 4-6 latests, count
    // 7.
    public class MyAdapter extends BaseAdapter {
        List<Comment> hots;
        List<Comment> latests;
        /**
         * One entry per adapter position; true means the comment at that position has not been
         * dinged here yet. It must stay the same length as getCount and aligned with the
         * positions, which addItem maintains.
         */
        List<Boolean> flag;

        public MyAdapter(List<Comment> hots, List<Comment> latests) {
            super();
            this.hots = hots;
            this.latests = latests;
            // Filled with true for every position, titles included, so flag.get(position) is valid
            // for every row.
            flag = new ArrayList<Boolean>(1000);
            for (int i = 0; i < hots.size() + latests.size() + 2; i++) {
                flag.add(true);
            }
        }

        @Override
        public int getCount() {
            // Adds the two title rows to the comment rows; the list always has at least the two
            // titles.
            return hots.size() + latests.size() + 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * No row is selectable as a whole; taps are handled by listeners on the content text,
         * floors, ding icon and attachment.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Returns the comment at a position, or null for either title and for any position outside
         * the data, such as the footer index. loadVisibleImage relies on this null to skip rows.
         */
        public Object getItem(int position) {
            if (position == 0) {
                return null;
            } else if (position == hots.size() + 1) {
                return null;
            } else if (position <= hots.size()) {
                return hots.get(position - 1);
            } else if (position > hots.size() + 1 && position < (hots.size() + latests.size() + 2)) {
                return latests.get(position - hots.size() - 2);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the row for a position using the same layout of positions as getItem. Title rows
         * are always newly created, while comment rows may reuse convertView through
         * getContentView.
         */
        @SuppressLint("NewApi")
        public View getView(final int position, View convertView, ViewGroup parent) {
            View cmt;
            if (position == 0) {
                // With no hot comments the first row is an empty ListHead with its children
                // removed, so no hot title is shown.
                if (this.hots.size() == 0) {
                    cmt = new ListHead(CyanCommentActivity.this);
                    ((ListHead)cmt).removeAllViews();
                } else {
                    cmt = getTitleView("热门评论", parent);
                }
            } else if (position == hots.size() + 1) {
                cmt = getTitleView("全部评论", parent);
            } else if (position <= hots.size()) {
                Comment hot = hots.get(position - 1);
                cmt = getContentView(hot, parent, position, convertView);
            } else if (position > hots.size() + 1) {
                Comment latest = latests.get(position - hots.size() - 2);
                cmt = getContentView(latest, parent, position, convertView);
            } else {
                return null;
            }
            return cmt;
        }


        /**
         * Creates a ListHead and sets its title text; title rows are never recycled.
         */
        protected View getTitleView(String title, ViewGroup parent) {
            View view =  new ListHead(CyanCommentActivity.this);
            TextView titleView = (TextView) view.findViewById(TITLE_ID);
            titleView.setText(title);
            titleView.setFocusable(false);
            return view;
        }


        /**
         * Fills a comment row with avatar placeholder, time, nickname, support count, optional
         * score, the content with emoticons converted, replies in either "indent" or floor layout,
         * an optional attachment thumbnail, and ding and reply handlers. Views added per comment
         * (floors and attachment) are removed from a reused row first, so rows do not collect old
         * children.
         */
        protected View getContentView(final Comment comment, ViewGroup parent, final int position, View convertView) {
            final View view;
            LinearLayout.LayoutParams lpc;
            LinearLayout.LayoutParams lpi;
            // A ListHead cannot serve as a comment row, so it is not reused and a new row of the
            // configured style is built instead.
            if (convertView == null||convertView instanceof ListHead) {
            	if(CyanSdk.config.ui.style.equals("indent"))
            	{
            		view = new IndentListItem(CyanCommentActivity.this);
            	}else{
            		view = new ListItem(CyanCommentActivity.this);
            	}
            } else {
                View iw=null;
                // Removes the reply block and attachment left in FOOT_LAYOUT by the comment this
                // row showed before.
                if((iw=convertView.findViewById(FLOOR_VIEW))!=null)
            	{
                	((LinearLayout) convertView.findViewById(FOOT_LAYOUT)).removeView(iw);
            	}   
                if((iw=convertView.findViewById(ATTACHIM_ID))!=null)
            	{
                	((LinearLayout) convertView.findViewById(FOOT_LAYOUT)).removeView(iw);
            	}
                view = convertView;
            }
            final TextView content = (TextView) view.findViewById(CONTENT_ID);
            final ImageView idView = (ImageView) view.findViewById(USER_ID);
            // The tag records which avatar this row expects; loadVisibleImage's callback sets the
            // bitmap only if the tag still matches.
            idView.setTag(comment.passport.img_url);
            TextView timeView = (TextView) view.findViewById(TIME);
            final TextView nicknameView = (TextView) view.findViewById(NICKNAME_ID);
            final TextView countView = (TextView) view.findViewById(COUNT);
            // The RatingBar is looked up only when scores are shown, so row classes without one
            // are not searched.
            if(CyanSdk.config.comment.showScore){
            	RatingBar scoreIndicator=(RatingBar)view.findViewById(SCORE);
            	scoreIndicator.setRating(comment.score);
            }
            final ImageView ding = (ImageView) view.findViewById(DING);
            idView.setScaleType(ScaleType.CENTER_CROP);
            // The placeholder avatar stays until loadVisibleImage delivers the real one once
            // scrolling stops.
            idView.setImageDrawable(CyanSdk.ico22);
            timeView.setText(sdf.format(new Date(comment.create_time)));
            nicknameView.setText(comment.passport.nickname);
            countView.setText("" + comment.support_count);
            
            // Shared by the content text and every reply floor. It opens a small popup centred
            // over the tapped view, and its reply button starts editComment with the comment
            // stored in that view's tag. The tag therefore has to be set on every view that uses
            // this listener.
            final OnClickListener replyListener= new OnClickListener() {
                public void onClick(View v) {
                    final View vPopWindow = new PopWindow(CyanCommentActivity.this);
                    final PopupWindow popWindow = new PopupWindow(vPopWindow, WidgetUtil.dip2px(CyanCommentActivity.this, 80), WidgetUtil.dip2px(CyanCommentActivity.this, 45), true);
                    ColorDrawable dw = new ColorDrawable(0);
                    popWindow.setBackgroundDrawable(dw);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    // The x offset centres the 80 dp popup on the view, and the negative y offset
                    // of its height places it over the view rather than below it.
                    popWindow.showAsDropDown(v, (v.getWidth() / 2) - (popWindow.getWidth() / 2), -popWindow.getHeight());
                    popWindow.setFocusable(true);
                    Button reply = (Button) vPopWindow.findViewById(REPLY_ID);
                    // The content view's tag is the row's comment and each floor's tag is its
                    // reply, so the popup replies to whatever was tapped.
                    final Comment repliedTo = (Comment) v.getTag();
                    reply.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            popWindow.dismiss();
                            Log.e("3", "" + repliedTo);
                            editComment(repliedTo.comment_id, repliedTo.passport.nickname, repliedTo.passport.user_id);
                        }
                    });
                    popWindow.setOutsideTouchable(true);
                }
            };
            // Replies are drawn only when the comment has some; the style chooses between
            // time-ordered indented replies and numbered floors.
            if (CollectionUtil.isNotEmpty(comment.comments)) {
            	if(CyanSdk.config.ui.style.equals("indent")){
            		final List<Comment> reply = comment.comments;
            		// Sorts the reply list itself by create_time ascending, so the comment's list
            		// stays in that order after the row is drawn.
            		Collections.sort(reply, new Comparator<Comment>(){
            			public int compare(Comment c1, Comment c2) {  
            		        return c1.getCreate_time().compareTo(c2.getCreate_time());  
            		    } 
            			
            		});
                    int length = reply.size();
                    final BorderLineLinearLayout cmfooter = (BorderLineLinearLayout) view.findViewById(FOOT_LAYOUT);
                    final LinearLayout floorview = new LinearLayout(CyanCommentActivity.this);
                    floorview.setOrientation(LinearLayout.VERTICAL);
                    floorview.setPadding(0, 2, 0, 0);
                    floorview.setId(FLOOR_VIEW);
                    floorview.setBackgroundColor(0x25808080);
                    int floorLevel = 1;
                    // Nicknames of replies already drawn, used to label replies to replies; a
                    // reply's target has to appear earlier in time order to be found here.
                    Map<Long,String> CacheName=new HashMap<Long,String>();
                    for (Comment cmt : reply) {
                        CacheName.put(cmt.comment_id, cmt.passport.nickname);
                        final RelativeLayout floor = new IndentItem(CyanCommentActivity.this);
                        floor.setId(floorLevel);
                        floor.setTag(cmt);
                        TextView ftime = (TextView) floor.findViewById(IndentItem.FTIME_ID);
                        ftime.setText(sdf.format(new Date(cmt.create_time)));
                        TextView reCmt=(TextView)floor.findViewById(IndentItem.RE_CMT);
                        String re;
                        // A reply directly to the top comment shows only "nickname : content". A
                        // reply to another reply also names that reply's author, taken from
                        // CacheName.
                        if(cmt.reply_id==comment.comment_id)
                        {
                        	re=cmt.passport.nickname+" :  "+cmt.content;
                        }else{
                        	re=cmt.passport.nickname+":  回复 @"+CacheName.get(cmt.reply_id).toString() +" :  "+cmt.content;
                        }
                        SpannableString spannableString = FaceConversionUtil.getExpressionString(re, CyanCommentActivity.this);
                        reCmt.setText(spannableString);
                        lpc = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        floor.setOnClickListener(replyListener);
                        // With more than three replies only the first three stay visible. Example:
                        // 5 replies hide floors 4 and 5 until the show button is tapped.
                        if (length > 3&&floorLevel>3) {
                            floor.setVisibility(View.GONE);
                        }
                        floorview.addView(floor, lpc);
                        floorLevel++;                        
                    }
                    // The show-hidden-floors button is added below the floors only when some are
                    // hidden, and it hides itself once tapped.
                    if (length > 3) {
                    	final RelativeLayout showReply=new RelativeLayout(CyanCommentActivity.this);
                    	LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        TextView show = new TextView(CyanCommentActivity.this);
                        RelativeLayout.LayoutParams lpt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lpt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        show.setPadding(WidgetUtil.dip2px(CyanCommentActivity.this, 10),  WidgetUtil.dip2px(CyanCommentActivity.this, 10), 0, WidgetUtil.dip2px(CyanCommentActivity.this, 15));
                        show.setTextColor(CyanSdk.config.ui.list_title);
                        show.setText("显示隐藏楼层");
                        showReply.addView(show, lpt);
                        showReply.setOnClickListener(new OnClickListener()
                        {
							@Override
							public void onClick(View v) {
								showReply.setVisibility(View.GONE);
								// Floor ids run from 1 to length, so ids 4 to length are exactly
								// the floors hidden above.
								for(int i=4;i<=length;i++)
								{
									final RelativeLayout floor = (RelativeLayout) floorview.findViewById(i);
									floor.setVisibility(View.VISIBLE);
								}
								
							}
                        	
                        });
                        showReply.setBackgroundColor(Color.WHITE);
                        floorview.addView(showReply, lps);
                    }
                    LinearLayout.LayoutParams lpfv= new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lpfv.setMargins(0, 0, 0, WidgetUtil.dip2px(CyanCommentActivity.this, 10));
                    floorview.setLayoutParams(lpfv);
                    cmfooter.addView(floorview);
            	}else{
            		final List<Comment> reply = comment.comments;
                    int length = reply.size();
                    final BorderLineLinearLayout cmfooter = (BorderLineLinearLayout) view.findViewById(FOOT_LAYOUT);
                    final LinearLayout floorview = new LinearLayout(CyanCommentActivity.this);
                    floorview.setOrientation(LinearLayout.VERTICAL);
                    floorview.setPadding(2, 2, 2, 2);
                    floorview.setId(FLOOR_VIEW);
                    floorview.setBackgroundColor( 0x25808080);
                   	LinearLayout.LayoutParams lpf= new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int floorLevel = 1;
                    // Walks the reply list backwards so that floor numbers 1, 2, ... follow the
                    // reversed list order.
                    for (int i = reply.size()-1; i >= 0; i--) {
                        final Comment cmt = reply.get(i);
                        final RelativeLayout floor = new FloorItem(CyanCommentActivity.this);
                        floor.setId(floorLevel);
                        floor.setTag(cmt);
                        TextView level = (TextView) floor.findViewById(FloorItem.LEVEL_ID);
                        level.setText("" + floorLevel);
                        TextView fnickname = (TextView) floor.findViewById(FloorItem.F_NICKNAME_ID);
                        fnickname.setText( cmt.passport.nickname);
                        TextView reCmt=(TextView)floor.findViewById(FloorItem.RE_CMT);
                        SpannableString spannableString = FaceConversionUtil.getExpressionString(cmt.content.toString(), CyanCommentActivity.this);
                        reCmt.setText(spannableString);
                        lpc = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        floor.setOnClickListener(replyListener);
                        // With more than three replies the first floor and the last two stay
                        // visible and the middle ones are hidden. Example: 5 replies show floors
                        // 1, 4 and 5 and hide 2 and 3.
                        if (length > 3&&floorLevel>1&&floorLevel<length-1) {
                            floor.setVisibility(View.GONE);
                        }
                        floorview.addView(floor, lpc);
                        floorLevel++;                        
                    }
                    if (length > 3) {
                    	final RelativeLayout showReply=new RelativeLayout(CyanCommentActivity.this);
                    	LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        TextView show = new TextView(CyanCommentActivity.this);
                        RelativeLayout.LayoutParams lpt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lpt.setMargins( 0, WidgetUtil.dip2px(CyanCommentActivity.this, 15), WidgetUtil.dip2px(CyanCommentActivity.this, 10), WidgetUtil.dip2px(CyanCommentActivity.this, 15));
                        show.setTextColor(CyanSdk.config.ui.list_title);
                        show.setText("显示隐藏楼层");
                        showReply.addView(show, lpt);
                        showReply.setOnClickListener(new OnClickListener()
                        {
							@Override
							public void onClick(View v) {
								showReply.setVisibility(View.GONE);
								// Reveals ids 2 to length - 2, the same floors the condition above
								// hid.
								for(int i=2;i<length-1;i++)
								{
									final RelativeLayout floor = (RelativeLayout) floorview.findViewById(i);
									floor.setVisibility(View.VISIBLE);
								}
								
							}
                        	
                        });
                        // Index 1 places the button just after floor 1, where the hidden floors
                        // begin.
                        floorview.addView(showReply,1, lps);
                    }
                    // In floor style the reply block goes first in FOOT_LAYOUT; in indent style it
                    // is appended at the end.
                    cmfooter.addView(floorview,0, lpf);
                }
            }
            lpc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(lpc);
            content.setPadding(0,WidgetUtil.dip2px(CyanCommentActivity.this, 10), 0, WidgetUtil.dip2px(CyanCommentActivity.this, 20));
            content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // The main text passes through FaceConversionUtil, which returns a SpannableString for
            // the TextView, the same as for the reply texts.
            SpannableString spannableString = FaceConversionUtil.getExpressionString(comment.content.toString(), CyanCommentActivity.this);
            content.setText(spannableString);
            // The thumbnail view is created empty and put at index 1 of FOOT_LAYOUT;
            // loadVisibleImage fills it later with the small-URL image.
            if(CollectionUtil.isNotEmpty(comment.attachments)){
            	final Attachment attachment=comment.attachments.get(0);
            	final BorderLineLinearLayout cmfooter = (BorderLineLinearLayout) view.findViewById(FOOT_LAYOUT);
            	final ImageView attachIm=new ImageView(CyanCommentActivity.this);
            	attachIm.setId(ATTACHIM_ID);
            	lpi =new LinearLayout.LayoutParams(WidgetUtil.dip2px(CyanCommentActivity.this, 75), WidgetUtil.dip2px(CyanCommentActivity.this, 75));
            	attachIm.setPadding( 0, 0, 0, WidgetUtil.dip2px(CyanCommentActivity.this, 15));
            	cmfooter.addView(attachIm,1,lpi);
            	attachIm.setOnClickListener(new OnClickListener()
            	{
            		public void onClick(View v) {
					final View imPopWindow = new ImagePopWindow(CyanCommentActivity.this);
					final ImageView attachImage=(ImageView) imPopWindow.findViewById(ImagePopWindow.ATTACH_IMAGE);
					// Tapping the thumbnail opens a full-screen popup and downloads the
					// attachment's full-size URL, not the thumbnail URL; tapping the popup closes
					// it.
					ImageDownloader reload = new ImageDownloader(dbh, new ImageRequestListener() {
                        public void onRequestSucceeded(ImageResp bitmap) {
                        	attachImage.setImageBitmap(bitmap.bitmap);
                        }

                        public void onRequestFailed(CyanException e) {
                            Log.e("download pic error", e.error_msg);
                        }
                    });
                    reload.execute(attachment.url);
                    final PopupWindow popWindow = new PopupWindow(imPopWindow,
                    		ViewGroup.LayoutParams.FILL_PARENT,
                    		ViewGroup.LayoutParams.FILL_PARENT);
                    ColorDrawable dw = new ColorDrawable(0);
                    popWindow.setBackgroundDrawable(dw);
                    popWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                    popWindow.setFocusable(true);   
                    imPopWindow.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (popWindow.isShowing()) {
                                popWindow.dismiss();
                            }
                        }
                    });
            		}
            	});
            }
            // The ding icon and count colour reflect this position's flag, so a reused row shows
            // the state of the comment it now holds.
            if (flag.get(position)) {
                ding.setImageBitmap(CyanSdk.ico20);
                ding.setBackgroundDrawable(null);
            } else {
                ding.setImageBitmap(CyanSdk.ico21);
                ding.setBackgroundDrawable(null);
                countView.setTextColor(CyanSdk.config.ui.after_clk);
            }
            
            // The first tap on ding raises the count by one, marks the comment as supported and
            // sends a DING action; later taps at the same position do nothing because the flag is
            // then false.
            OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                    if (flag.get(position)) {
                        countView.setTextColor(CyanSdk.config.ui.after_clk);
                        // The new count is taken from the displayed text, which was set from
                        // support_count, plus one. Example: "12" becomes 13.
                        int n = Integer.parseInt(countView.getText().toString()) + 1;
                        countView.setText("" + n);
                        ding.setImageBitmap(CyanSdk.ico21);
                        ding.setBackgroundDrawable(null);
                        // Positions past the "all comments" title belong to latests and the rest
                        // to hots, using the offsets of getItem, so the stored support_count
                        // matches what a reused row will show.
                        if (position > hots.size() + 1) {
                            Comment object = latests.get(position - hots.size() - 2);
                            object.support_count = n;
                            latests.set(position - hots.size() - 2, object);
                        } else {
                            Comment object = hots.get(position - 1);
                            object.support_count = n;
                            hots.set(position - 1, object);
                        }

                        try {
							// The count and flag are updated locally without waiting for the
							// server; a failed request only shows a toast.
							CyanSdk.getInstance(CyanCommentActivity.this).commentAction(topicId, comment.comment_id, CommentActionType.DING, new CyanRequestListener<CommentActionResp>() {
							    public void onRequestSucceeded(CommentActionResp data) {
							    }
							    public void onRequestFailed(CyanException e) {
							    	Toast.makeText(CyanCommentActivity.this, "不要顶太多次哟~ ", Toast.LENGTH_SHORT).show();
							    }
							});
						} catch (CyanException e) {
							e.printStackTrace();
						}
                        // Cleared after the request is sent, so repeated taps do not send it
                        // again.
                        flag.set(position, false);
                    }
                }
            };
            // Only the ding icon takes this listener, not the count text.
            ding.setOnClickListener(listener);
            content.setTag(comment);
            // The content's tag holds the top comment, so tapping the text opens a reply to it.
            content.setOnClickListener(replyListener);
            return view;
        }

        /**
         * Inserts a comment into latests: head 0 appends at the end for paging, and any other
         * value puts it first for a just-posted comment. The flag list gets a matching entry in
         * either case, so flags stay aligned with positions.
         */
        public void addItem(Comment comment, int head) {
            if (head == 0) {
                // The appended comment's position is count - 1, which is also the index of the
                // flag appended here.
                latests.add(comment);
                flag.add(true);
            } else {
                latests.add(0, comment);
                // the new first latest sits right after the "all comments" title
                flag.add(hots.size() + 2, true);
            }
        }
    }

    // Starts CyanPostCommentActivity with request code 1, passing topicId and the reply target.
    // The target id is stored first so that onActivityResult can rebuild the reply chain.
    private void editComment(long id, String name) {
        this.replyId = id;
        this.replyName = name;
        Intent intent = new Intent(this, CyanPostCommentActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("reply_id", id);
        intent.putExtra("reply_nick", name);
        startActivityForResult(intent, 1);
    }
    
    // Same as the two-argument version, but also passes the replied user's id, as the reply popup
    // does.
    private void editComment(long id, String name, long user_id) {
        this.replyId = id;
        this.replyName = name;
        Intent intent = new Intent(this, CyanPostCommentActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("reply_id", id);
        intent.putExtra("reply_nick", name);
        intent.putExtra("user_id", user_id);
        startActivityForResult(intent, 1);
    }
}
