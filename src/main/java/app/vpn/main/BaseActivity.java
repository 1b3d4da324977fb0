/*
 * Subclasses supply the layout and the drawing, and onCreate fixes the order so that updateView
 * always runs on bound views.
 */
package app.vpn.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Sets the layout from getLayout(), binds the annotated views and gives the screen a main-thread
 * handler.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Handler handler = new Handler(Looper.getMainLooper());

    public abstract int getLayout();

    public abstract boolean canUpdateView();

    public abstract void updateView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated before binding, since ButterKnife looks the annotated views up in this layout.
        setContentView(getLayout());
        ButterKnife.bind(this);
        // Runs inside super.onCreate, so before any code a subclass puts after that call.
        if (canUpdateView()) {
            updateView();
        }
    }
}
