/*
 * Holds the SDK's adjustable settings as three groups of public fields: UI colors and list layout,
 * login options, and comment-list options. Each group is filled with defaults when a Config is
 * constructed. The groups are inner, non-static classes, so each instance belongs to a Config. The
 * constructor creates one of each, so callers can change single fields without building the
 * groups.
 */
package com.sohu.cyan.android.sdk.api;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class Config {
    public UI ui;
    public Login login;
    public CommentSettings comment;
    public Config(){
        ui = new UI();
        login = new Login();
        comment = new CommentSettings();
    }
    public class UI {
        public int toolbar_bg;
        public int toolbar_border;
        public int toolbar_btn;
        public int before_clk;
        public int list_title;
        public int after_clk;
        public int login_bg;
        public int login_btn;
        public int login_btn_text;
        public int login_input;
        public int login_input_text;
        public int edit_cmt_bg;
        public String style;
        public String order;
        public int depth;
        public int sub_size;
        public UI(){
            // Color.rgb always yields full alpha. Here each channel is 0xFA, which is 250, giving
            // an opaque light gray.
            toolbar_bg = Color.rgb(Integer.parseInt("FA", 16), Integer.parseInt("FA", 16), Integer.parseInt("FA", 16));
            toolbar_border = Color.rgb(Integer.parseInt("ED", 16), Integer.parseInt("ED", 16), Integer.parseInt("ED", 16));
            // Colors are packed ARGB ints with alpha in the top byte, so 0xff means fully opaque.
            toolbar_btn = 0xff808080;
            // Alpha 0x50, which is 80 of 255 and about 31 percent, makes this gray partly
            // transparent.
            before_clk = 0x50808080;
            list_title = 0xff5788aa;
            after_clk = 0xff5788aa;
            login_bg = 0xffffffff;
            login_btn = 0xff5788aa;
            login_btn_text = 0xffffffff;
            login_input = 0xffffffff;
            login_input_text = 0xff000000;
            edit_cmt_bg = 0xffffffff;
            style="floor";
            order="time_desc";
            depth = 0;
            sub_size=0;
        }
    }
    public class Login {
        public boolean SSOLogin;
        public String SSO_Assets_ICon;
        public Class<? extends Activity> loginActivityClass;
        public boolean QQ;
        public boolean SINA;
        public boolean SOHU;
        public boolean Custom_oauth_login;
        public View.OnClickListener QQ_btn_listerner;
        public View.OnClickListener SINA_btn_listerner;
        /**
         * All three platform flags start enabled. loginActivityClass and both button listeners
         * start null, so nothing is overridden until a caller assigns them.
         */
        public Login() {
            SSOLogin = false;
            SSO_Assets_ICon = "";
            loginActivityClass = null;
            QQ = true;
            SINA = true;
            SOHU = true;
            Custom_oauth_login = false;
            QQ_btn_listerner = null;
            SINA_btn_listerner = null;
        }
    }

    public class CommentSettings {
        public boolean emoji;
        public boolean showScore;
        public boolean uploadFiles;
        public boolean useFace;
        public String anonymous_token;
        public int hotssize;
        public int latestsize;
        public int pagesize;
        /**
         * List sizes default to 50 for hotssize, 10 for latestsize and 10 for pagesize. Only emoji
         * and useFace start enabled.
         */
        public CommentSettings() {
            emoji = true;
            showScore = false;
            uploadFiles = false;
            useFace = true;
            anonymous_token = null;
            hotssize = 50;
            latestsize = 10;
            pagesize = 10;
        }
    }
}
