/*
 * Second step of choosing a body part. It receives a region key in the "extra_body_part" extra,
 * inflates that region's layout, and opens SymptomActivity for the specific part the user taps.
 * Each tappable child's tag names a part, and onClick maps that tag to a numeric code for
 * Body.getBodyPartByCode. onResume highlights every part that already has a record from
 * getRecords. start launches the screen with a shared-element animation and request code 16171.
 */
package com.ralsavik.tcm.activities.observation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.transition.ChangeImageTransform;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.symptom.Body;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.util.Iterator;

/**
 * 选择身体部位以记录症状
 * 各身体部位对应于 symptom_head / symptom_body / symptom_hand / symptom_leg 布局
 */
public class BodySelect2Activity extends SymptomBaseActivity implements View.OnClickListener {

    /**
     * This is the root of the inflated region layout. Its direct children are the tappable parts.
     */
    private ViewGroup bodyPartsGroup = null;

    /**
     * transitionName has two roles: it is the shared-element name and the region key. The caller
     * must pass "head", "body", "arms" or "legs" and give view that same transition name.
     */
    public static void start(Activity activity, View view, String transitionName) {
        Intent intent = new Intent(activity, BodySelect2Activity.class);
        intent.putExtra("extra_body_part", transitionName);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, transitionName);
        ActivityCompat.startActivityForResult(activity, intent, 16171, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and these transition calls need
        // API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new ChangeImageTransform());
            getWindow().setAllowEnterTransitionOverlap(true);
        }

        this.setContentView(R.layout.activity_body_select2);

        FrameLayout content = (FrameLayout) findViewById(R.id.body_select2_content);
        String transitionName = getIntent().getStringExtra("extra_body_part");

        // Inflating with content as the root attaches the region layout to the frame, so it
        // becomes child 0 below.
        switch (transitionName) {
            case "head":
                getLayoutInflater().inflate(R.layout.symptom_head, content);
                break;
            case "body":
                getLayoutInflater().inflate(R.layout.symptom_body, content);
                break;
            case "arms":
                getLayoutInflater().inflate(R.layout.symptom_hand, content);
                break;
            case "legs":
                getLayoutInflater().inflate(R.layout.symptom_leg, content);
                break;
            default:
                break;
        }

        // Any key other than the four cases inflates nothing, and this lookup then finds no child.
        bodyPartsGroup = (ViewGroup) content.getChildAt(0);

        // Giving the inflated group the same name as the view passed to start makes it the target
        // of the shared-element animation.
        if (Build.VERSION.SDK_INT >= 21)
            bodyPartsGroup.setTransitionName(transitionName);

        // Every direct child gets this activity as its click listener. Each one therefore needs a
        // tag, because onClick and onResume both call getTag().toString().
        for (int i = 0, size = bodyPartsGroup.getChildCount(); i < size; i++) {
            bodyPartsGroup.getChildAt(i).setOnClickListener(this);
        }

        ((ImageView) findViewById(R.id.body_select2_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        // This runs again on every return from SymptomActivity, so the highlights pick up records
        // added there.
        super.onResume();

        //更新各身体部位的选中状态
        for (int i = 0, size = bodyPartsGroup.getChildCount(); i < size; i++) {
            View child = bodyPartsGroup.getChildAt(i);

            boolean selected = false;
            // Each child scans all records and stops at the first match. For example, a record
            // whose getBodyPart() equals "KNEES" activates the child tagged "KNEES".
            Iterator<SymptomRecord> iterator = getRecords().iterator();
            while (iterator.hasNext()) {
                if(iterator.next().getBodyPart().equals(child.getTag().toString())) {
                    selected = true;
                    break;
                }
            }

            // Setting false clears a highlight left from an earlier pass.
            child.setActivated(selected);
        }
    }

    @Override
    public void onClick(View v) {
        // Tags map to fixed codes. For example, tapping the view tagged "ELBOW" opens
        // SymptomActivity with Body.getBodyPartByCode(18). A tag with no case does nothing.
        String bodyParts = v.getTag().toString();
        switch (bodyParts) {
            case "EYES":
                openSymptoms(4);
                break;
            case "EARS":
                openSymptoms(5);
                break;
            case "NOSE":
                openSymptoms(6);
                break;
            case "MOUTH":
                openSymptoms(7);
                break;
            case "THROAT":
                openSymptoms(8);
                break;
            case "FRONTNECK":
                openSymptoms(9);
                break;
            case "HEAD":
                openSymptoms(3);
                break;      // 头痛
            case "CHEST":
                openSymptoms(11);
                break;     // 胸
            case "HEART":
                openSymptoms(12);
                break;      // 心脏
            case "BELLY":
                openSymptoms(13);
                break;      // 肚子
            case "WAIST":
                openSymptoms(15);
                break;     // 腰
            case "DEFECATION":
                openSymptoms(26);
                break; // 大小便次数
            case "SHOULDER":
                openSymptoms(16);
                break;     // 肩膀
            case "UPARM":
                openSymptoms(17);
                break;        // 上手臂
            case "ELBOW":
                openSymptoms(18);
                break;       // 手肘
            case "FRONTARM":
                openSymptoms(19);
                break;    // 前手臂
            case "HANDS":
                openSymptoms(20);
                break;       // 手
            case "HIP":
                openSymptoms(21);
                break;         // 胯
            case "THIGH":
                openSymptoms(22);
                break;       // 大腿
            case "KNEES":
                openSymptoms(23);
                break;      // 膝盖
            case "CALF":
                openSymptoms(24);
                break;         // 小腿
            case "FEET":
                openSymptoms(25);
                break;         // 脚
            default:
                break;
        }
    }

    /**
     * Opens SymptomActivity with the body part for the code as the BODYPART extra.
     */
    private void openSymptoms(int bodyPartCode) {
        Intent intent = new Intent(this, SymptomActivity.class);
        intent.putExtra("BODYPART", Body.getBodyPartByCode(bodyPartCode));
        // This is a plain start, not a start for a result. The selection state is refreshed in
        // onResume instead.
        startActivity(intent);
    }
}
