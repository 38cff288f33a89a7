/*
 * Contact panel that inflates its own layout and shows an HTML string resource with tappable
 * links. Tapping its image copies a fixed account string to the clipboard, and the panel prints
 * the installed version name and code. All setup runs once, from whichever constructor is used.
 */
package com.ralsavik.tcm.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.tcm.R;

public class ContractView extends LinearLayout {
    public ContractView(Context context) {
        super(context);
        initView(context);
    }

    public ContractView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ContractView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.contract, this);
        TextView content = (TextView) findViewById(R.id.more_contract_text);
        content.setText(toSpanned(context.getString(R.string.contract_text)));
        // Without LinkMovementMethod the links in the spanned text would show but not respond to
        // taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        ((ImageView) findViewById(R.id.more_contract_wechat)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The same fixed text serves as both the clip label and its content, and a toast
                // confirms the copy.
                ClipData clip = ClipData.newPlainText("ExampleAccount", "ExampleAccount");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.contract_copy_to_clip, Toast.LENGTH_SHORT).show();
            }
        });

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.more_contract_version);
            // Produces text such as "Version: 1.2 #5" from the app's own package info.
            String str = "Version: " + pi.versionName + " #" + pi.versionCode;
            version.setText(str);
        } catch (PackageManager.NameNotFoundException e) {
            // On a failed lookup the trace is printed and the version text keeps the layout's own
            // value.
            e.printStackTrace();
        }
    }

    /**
     * On API 24 and above the overload with flags is used, and 0 is the legacy mode. Older
     * releases have only the single-argument form, whose deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String source) {
        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(source, 0);
        return Html.fromHtml(source);
    }
}
