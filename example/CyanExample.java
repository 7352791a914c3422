/*
 * Registers the SDK inside a Robolectric application, opens the comment screen for one topic
 * through an Intent, waits until its list has an adapter, then prints the text of each non-empty
 * row the list holds.
 */
package com.sohu.cyan.android.sdk;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the host: it registers the SDK, opens a topic's comments
 * and prints the rows that the list shows. Run it as the README says, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CyanExample {
    @Test
    public void showTopicComments() {
        Application app = RuntimeEnvironment.getApplication();
        // Register has to run before the activity is built, because the SDK's views read
        // CyanSdk.config and the icons that register loads.
        CyanSdk.register(app, "example-app", "example-key", "http://example.host/callback", new Config());
        Intent intent = new Intent(app, CyanCommentActivity.class)
                .putExtra("topicSourceId", "example-topic")
                .putExtra("topicTitle", "示例话题");
        // setup drives the activity through create, start and resume, so its views exist before
        // the list is looked up.
        CyanCommentActivity activity = Robolectric.buildActivity(CyanCommentActivity.class, intent).setup().get();

        ListView list = StandIn.list(activity);
        StandIn.waitFor(() -> list.getAdapter() != null);
        StandIn.layout(activity);
        // A ListView's children are only the rows currently laid out, so rows outside the visible
        // area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = StandIn.text(list.getChildAt(i));
            if (!row.isEmpty()) {
                System.out.println("row " + i + ": " + row);
            }
        }
    }
}
