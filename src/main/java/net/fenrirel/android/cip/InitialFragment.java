/*
 * Shows a not-configured note with clickable links, and wires a subscribe button that opens a web
 * page in a browser only when the app's label matches one fixed name. setupSubscribeButton runs
 * after the view is created, whenever the fragment becomes visible, and through scheduleUpdate
 * while it is visible.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Fragment shown when no VPN configuration is available.
 */
public class InitialFragment extends androidx.fragment.app.Fragment {
  /**
   * Null until onViewCreated; setupSubscribeButton returns early while it is null.
   */
  private View rootView;
  private Button subscribeButton;
  private TextView infoText;

  public InitialFragment() {
    //required empty constructor
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_initial, container, false);
  }

  @Override
  public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    this.rootView = rootView;

    // Looked up through the activity's hierarchy, so the fragment's view must already be attached.
    this.infoText = ((TextView)getActivity().findViewById(R.id.infoText));
    this.subscribeButton = (Button)getActivity().findViewById(R.id.buttonSubscribe);
    setupSubscribeButton();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    visible = isVisibleToUser;
    if (isVisibleToUser) {
      setupSubscribeButton();
    }
  }

  /**
   * Safe to call repeatedly: each call resets the note text and replaces the previous click
   * listener.
   */
  private void setupSubscribeButton() {
    SafeMove sm = (SafeMove)getActivity();
    if (sm == null) {
      return;
    }

    if (rootView == null) {
      return;
    }

    infoText.setText(Html.fromHtml(getString(R.string.notConfiguredNote)));
    infoText.setMovementMethod(LinkMovementMethod.getInstance());

    subscribeButton.setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity().getApplicationContext();
                // The click only acts when the app label matches; for any other label it does
                // nothing.
                if (context.getPackageManager()
                        .getApplicationLabel(context.getApplicationInfo())
                        .toString()
                        .equals("Example Shield")) {

                    Uri uri = Uri.parse("https://www.shop.example/subscribe");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
  }

  /**
   * Posts the refresh to the UI thread; it is skipped when detached or, inside refreshTask, when
   * not visible.
   */
  public void scheduleUpdate() {
    if (getActivity() == null) {
      return;
    }

    getActivity().runOnUiThread(refreshTask);
  }

  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      if (!visible) {
        return;
      }
      setupSubscribeButton();
    }
  };

  /**
   * Set from setUserVisibleHint; false until the fragment is first shown.
   */
  private boolean visible = false;
}
