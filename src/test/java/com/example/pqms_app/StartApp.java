/*
 * Prints the launcher screen as text: first its title, then every visible TextView's text, found
 * by a depth-first walk from the content root in layout order.
 */
package com.example.pqms_app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host of this Android code here: it launches MainActivity,
 * the launcher, and prints the screen's title and the text of each view it shows.
 * Run: mvn -q test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println(main.getTitle());
        print(main.findViewById(android.R.id.content));
    }

    static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and EditTexts are TextViews too, so their labels and contents print as well.
        if (view instanceof TextView)
            System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
