/*
 * Shows the stored user profile and lets it be edited and saved. onChildCreate binds the stored
 * UserInfo into the views and then adds text watchers. Any edit to name, email, gender, birthday
 * or avatar reveals the hidden save menu (tv_menu). Edits are kept in fields (avatar, gender,
 * birthday, local_path) that the save click reads. Saving checks the email, uploads a newly picked
 * avatar first when there is one, and then sends everything through updateUserInfo. The date
 * picker starts from initYear, initMonth and initDay, which bindUserInfo and each picked date keep
 * current.
 */
package com.quavoto.douservice.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.UserInfo;
import com.quavoto.douservice.glide.GlideCircleTransform;
import com.quavoto.douservice.http.exception.ApiException;
import com.quavoto.douservice.util.Utility;
import com.bumptech.glide.Glide;

import java.util.List;

public class UserInfoActivity extends BaseActivity {

    @BindView(R.id.iv_icon)
    ImageView ivIcon;
    @BindView(R.id.tv_edit_user_face)
    TextView tvEditUserFace;
    @BindView(R.id.et_user_name)
    EditText etUserName;
    @BindView(R.id.tv_user_gender)
    TextView tvUserGender;
    @BindView(R.id.rl_edit_user_gender)
    RelativeLayout rlEditUserGender;
    @BindView(R.id.tv_user_birthday)
    TextView tvUserBirthday;
    @BindView(R.id.tv_user_age)
    TextView tvUserAge;
    @BindView(R.id.rl_edit_user_birthday)
    RelativeLayout rlEditUserBirthday;
    @BindView(R.id.et_user_email)
    EditText etUserEmail;
    @BindView(R.id.rl_edit_user_email)
    RelativeLayout rlEditUserEmail;

    /**
     * avatar is the current remote avatar value and local_path is the newly picked image file.
     * userName and email hold the values read at save time.
     */
    private String avatar, local_path,userName, email;
    private int gender = 0;
    /**
     * Birthday in seconds: it is multiplied by 1000 before formatting, and a picked date is
     * divided by 1000 before storing. A value of 0 or less means no birthday is set.
     */
    private long birthday;
    /**
     * Millisecond time the date picker starts from. It is first the moment of creation, then
     * replaced by the birthday when one is set.
     */
    private long cur;
    private int curYear;
    /**
     * Date picker start values; the month is zero-based, like DatePickerDialog's.
     */
    private int initYear,initMonth,initDay;
    /**
     * Set once an image is picked, and only then does save upload local_path.
     */
    private boolean changedIcon = false;

    /**
     * Labels indexed by the stored sex value, so that value must be 0, 1 or 2 for the lookup in
     * bindUserInfo.
     */
    private String[] genders = new String[]{"保密", "男", "女"};

    @Override
    protected int getContentLayout() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        initTitleBar(LEFT_BACK, R.string.text_title_user_info, RIGHT_TEXT);
        // The save menu starts hidden and is shown only by an edit.
        tv_menu.setVisibility(View.GONE);
        cur = System.currentTimeMillis();
        // Current calendar year, the base for the age shown next to the birthday.
        curYear = Integer.parseInt(Utility.getFormatDate(cur,"yyyy"));
        // Binding runs before the text watchers are added, so filling the name and email fields
        // here does not reveal the save menu.
        refreshUser();
        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tv_menu.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etUserEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tv_menu.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void refreshUser() {
        bindUserInfo(Utility.getUserInfo(this));
    }

    private void bindUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            avatar = userInfo.getGravatar();
            etUserName.setText(userInfo.getNickname());
            gender = userInfo.getSex();
            email = userInfo.getEmail();
            tvUserGender.setText(genders[gender]);
            birthday = userInfo.getBirthday();
            // Glide is skipped for an empty avatar, so the layout's own image stays.
            if (!TextUtils.isEmpty(userInfo.getGravatar())) {
                Glide.with(this).load(userInfo.getGravatar())
                        .transform(new GlideCircleTransform(this))
                        .placeholder(R.mipmap.default_user_face)
                        .error(R.mipmap.default_user_face)
                        .into(ivIcon);
            }
            etUserEmail.setText(email);
            if(birthday>0){
                tvUserBirthday.setText(Utility.getFormatDate(birthday*1000,"yyyy-MM-dd"));
                long year = Integer.parseInt(Utility.getFormatDate(birthday*1000,"yyyy"));
                // The age counts the current year as well: a birth year 10 years before the
                // current one shows 11.
                tvUserAge.setText(""+(curYear-year+1));
                cur = birthday*1000;
            }
            // With no birthday, cur is still the creation time, so the picker opens on today's
            // date.
            initYear = Integer.parseInt(Utility.getFormatDate(cur,"yyyy"));
            // The MM pattern gives 1 to 12, and subtracting 1 matches the picker's 0 to 11 months.
            initMonth = Integer.parseInt(Utility.getFormatDate(cur,"MM"))-1;
            initDay = Integer.parseInt(Utility.getFormatDate(cur,"dd"));
        }
    }


    private void updateIcon(String filepath) {
        // Only the local preview changes here; the upload waits until save.
        local_path = filepath;
        changedIcon = true;
        tv_menu.setVisibility(View.VISIBLE);
        Glide.with(this).load(local_path)
                .transform(new GlideCircleTransform(this))
                .into(ivIcon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_IMAGE is the picture picker's request code; only the first selected path is used.
        if (requestCode == Constant.REQUEST_IMAGE
                && resultCode == RESULT_OK) {
            List<String> pathList = data.getStringArrayListExtra("select_result");
            if (pathList != null && pathList.size() > 0) {
                updateIcon(pathList.get(0));
            }
        }
    }

    @OnClick({R.id.iv_icon, R.id.tv_edit_user_face, R.id.rl_edit_user_gender,R.id.rl_edit_user_birthday,
            R.id.tv_menu})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_menu:
                // Name and email are trimmed. An empty email is accepted, but a non-empty one must
                // pass Utility.isEmailAddress or save stops with a toast.
                userName = etUserName.getText().toString().trim();
                email = etUserEmail.getText().toString().trim();
                if (!TextUtils.isEmpty(email) && !Utility.isEmailAddress(email)) {
                    shortToast(R.string.text_message_email_error);
                    return;
                }
                // With a new image, save waits for the upload and sends the returned value as the
                // avatar. Without one, the current avatar is sent at once.
                if (changedIcon && !TextUtils.isEmpty(local_path)) {
                    uploadSinglePicture(local_path, new UploadListener() {
                        @Override
                        public void onResponse(String response) {
                            avatar = response;
                            updateUserInfo(UserInfoActivity.this,userName,avatar,gender,birthday,email);
                        }

                        @Override
                        public void onError(ApiException e) {

                        }
                    });
                } else {
                    updateUserInfo(this,userName,avatar,gender,birthday,email);
                }
                break;
            case R.id.rl_edit_user_birthday:
                // now caps the picker, so no date after today can be chosen.
                final long now = System.currentTimeMillis();
                DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added for the text. A pick of month
                        // index 2 and day 5 gives year-3-5.
                        String birth = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        // Keeping the pick here makes the next opening of the picker start at it.
                        initYear = year;
                        initMonth = monthOfYear;
                        initDay = dayOfMonth;
                        tvUserBirthday.setText(birth);
                        // Stored in seconds to match the value bound from UserInfo.
                        birthday = Utility.getDateFromStr(birth)/1000;
                        tvUserAge.setText(""+(curYear-year+1));
                        tv_menu.setVisibility(View.VISIBLE);
                    }
                }, initYear, initMonth, initDay);
                dp.getDatePicker().setMaxDate(now);
                dp.show();
                break;
            case R.id.iv_icon:
            case R.id.tv_edit_user_face:
                // The picked image comes back through onActivityResult to updateIcon.
                selectSinglePicture(this);
                break;
            case R.id.rl_edit_user_gender:
                showSingleChoiceDialog();
                break;
        }
    }

    private void showSingleChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] genders = getResources().getStringArray(R.array.user_gender_list); // 0 保密 1 男 2 女
        // -1 leaves no item preselected. A pick sets the label and gender, reveals the save menu
        // and closes the dialog.
        builder.setSingleChoiceItems(genders, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                tvUserGender.setText(genders[which]);
                gender = which + 1;
                tv_menu.setVisibility(View.VISIBLE);
                dialog.dismiss(); // 让dialog消失
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
