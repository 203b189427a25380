/*
 * Lets the user edit gender, birthday, nickname and profile icon, then sends the changes to the
 * account update endpoint. onCreateView binds the views and creates the AccountApi, and
 * onViewCreated relies on those fields when it fills the views from the user info and wires the
 * listeners. Each edit calls refreshSubmitState, which enables the submit button only when a value
 * differs from what was loaded or the icon was changed. Icon choices from the menu dialog come
 * back through onListItemSelected and onActivityResult and are shown in userIconView. On submit,
 * accountUpdate builds one request from the current values, and after a successful response a
 * finish dialog is shown whose button pops this screen off the back stack.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import support.diagnostics.AppLog;

import app.shared.base.core.api.params.RequestFactory;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import net.velnebex.passport.android.api.AccountApi;
import net.velnebex.passport.android.api.ApiCallback;
import net.velnebex.passport.android.common.ImageLoader;
import net.velnebex.passport.android.common.ImageUtils;
import app.shared.base.core.request.DataRequest;
import net.velnebex.passport.android.listener.SafeClickListener;
import f.a.a.a.y.MembershipCardInfo;
import net.velnebex.passport.android.util.ContentDescriptions;
import net.velnebex.passport.android.util.ImageProcessor;
import app.net.util.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.ListDialogFragment;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

// Screen for editing the user's gender, birthday, nickname and icon.
public class UserSettingsFragment extends MujiBaseFragment implements DatePickerDialog.OnDateSetListener, ListDialogFragment.ListItemListener, AlertDialogFragment.DialogResultListener {

    /**
     * Enum of gender used in user settings.
     */
    public enum Gender {
        /**
         * Each constant carries the numeric code that the user info and the request use as a
         * string, so MALE is "1", FEMALE is "2" and NO_SELECT is "0".
         */
        MALE(1),
        FEMALE(2),
        NO_SELECT(0);

        public int getGender() {
            return gender;
        }

        public int gender;

        private Gender(int gender) {
            this.gender = gender;
        }
    }

    /**
     * Created in onCreateView and read in onViewCreated for the user info; the success callback
     * later replaces it with a new instance to fetch the account again.
     */
    public AccountApi accountApi;
    /**
     * User info read once in onViewCreated; when it is null the form starts empty and the
     * delete-icon menu entry is removed.
     */
    public MembershipCardInfo userInfo;

    public View rootView;
    public RadioGroup genderGroup;
    /**
     * Gender code as loaded, for example "2", or the one just submitted; refreshSubmitState
     * compares the selected radio button against it.
     */
    public String gender;
    public DatePickerDialog birthdayPicker;
    public TextView birthdayText;
    public TextView birthdayHint;
    /**
     * Birthday in display format as loaded or set; an empty string means none was loaded, which
     * keeps the date picker available.
     */
    public String birthday;
    /**
     * Date parts for the picker and the request; the picker starts at 1980-01-01 with month 0, and
     * after updateBirthday runs, month holds the 1-based month instead.
     */
    public int year = 1980;
    public int month = 0;
    public int day = 1;
    public TextInputLayout nicknameLayout;
    public CustomEditText nicknameEdit;
    /**
     * Nickname as loaded or last submitted, never null after onViewCreated, so hasNicknameChanged
     * can call equals on it.
     */
    public String nickname;
    /**
     * Length of the nickname text, set by the text watcher on every edit and checked against 15 on
     * submit.
     */
    public int nicknameLength;
    public ImageView userIconView;
    public ListDialogFragment iconDialog;
    public MaterialButton submitButton;
    /**
     * Set once an icon is picked, captured or deleted, and it alone is enough to enable submit.
     */
    public boolean iconChanged = false;
    public Bitmap selectedBitmap = null;
    /**
     * Checked before iconChanged in accountUpdate, because deleting sets both flags and the
     * request must carry the delete marker rather than image data.
     */
    public boolean iconDeleted = false;
    public Bitmap iconBitmap;
    /**
     * Content uri of the MediaStore entry made by launchCamera, or the uri returned in the result
     * intent; onActivityResult reads the photo from it.
     */
    public Uri iconUri;
    /**
     * Menu shown by the icon dialog, loaded from resources; index 2 is removed while there is no
     * icon to delete and restored whenever a new icon is set.
     */
    public String[] dialogMenuItems;
    /**
     * Value sent as iconFile: "DELETE", an empty string for no change, or the icon as Base64 JPEG.
     */
    public String iconFileData;

    /**
     * Shows the back and done buttons and sets a visible title together with a separate spoken
     * description for accessibility.
     */
    @Override
    public void onSetupActionBar() {
        showActionBackButton();

        // Set Action Bar Title.
        String titleDesc = getString(R.string.accessibility_user_settings_title);
        String title = getString(R.string.user_settings_title);
        setHeaderTitle(title, titleDesc);

        showActionDoneButton();
    }

    // Called after the view of the Fragment has been created.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Update send button when value of user gender change
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                refreshSubmitState();
            }
        });

        // Setup user information for update
        userInfo = accountApi.getUserInfo();

        // Gender is a stored string, and each branch parses it as an integer, so it must be
        // numeric; a code matching no enum constant leaves all radio buttons unchecked.
        if (userInfo != null) {
            // Setup gender from user information
            gender = userInfo.gender;
            if (gender != null && !gender.isEmpty()) {
                // For example a stored "1" matches MALE's code 1 and checks the male button, which
                // also fires the change listener registered above.
                if (UserSettingsFragment.Gender.MALE.getGender() == Integer.parseInt(gender)) {
                    genderGroup.check(R.id.user_gender_male);
                } else if (UserSettingsFragment.Gender.FEMALE.getGender() == Integer.parseInt(gender)) {
                    genderGroup.check(R.id.user_gender_female);
                } else if (UserSettingsFragment.Gender.NO_SELECT.getGender() == Integer.parseInt(gender)) {
                    genderGroup.check(R.id.user_gender_no_select);
                }
            }
        }

        // Setup birthday from user information
        if (userInfo != null && userInfo.birthday != null && !userInfo.birthday.equals("")) {
            // The stored birthday must start with eight digits in yyyyMMdd form for these
            // substrings to parse.
            birthday = userInfo.birthday;
            // For "19850312": year 1985, month 3 - 1 = 2 and day 12; updateBirthday then stores
            // month 3 again and returns the date in the display format.
            year = Integer.parseInt(birthday.substring(0, 4));
            month = Integer.parseInt(birthday.substring(4, 6)) - 1; //0～11で渡す必要があるので、セットする時に一度マイナス１する
            day = Integer.parseInt(birthday.substring(6, 8));
            birthday = updateBirthday(year, month, day);
            birthdayText.setText(birthday);
            birthdayText.setContentDescription(birthdayText.getText().toString() + getString(R.string.accessibility_separation) + getString(R.string.accessibility_user_birthday_edit_hint));

            // If user already add birthday, user cant edit it
            birthdayText.setOnClickListener(new View.OnClickListener() {
                // A loaded birthday stays fixed: tapping it only shows an error and never opens
                // the picker.
                @Override
                public void onClick(View v) {
                    UserSettingsFragment.this.showError(getString(R.string.account_linked_error));
                }
            });
        } else {
            // Empty so that any date picked later counts as a change in hasBirthdayChanged.
            birthday = "";
            // Open birthday Dialog for user edit
            birthdayHint.setVisibility(View.VISIBLE);
            birthdayText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks the first touchable child of the picker's DatePicker before showing
                    // the dialog, which throws if the picker has no touchable child.
                    View nextItem = birthdayPicker.getDatePicker().getTouchables().get(0);
                    nextItem.performClick();
                    birthdayPicker.show();
                }
            });
        }

        // Setup nick name from user information
        if (userInfo != null && userInfo.nickName != null && !userInfo.nickName.equals("")) {
            // Setup nick name about user information
            nickname = userInfo.nickName;
            // Text is set before the text watcher is added below, so loading it does not count as
            // an edit.
            nicknameEdit.setText(nickname);
        } else {
            nickname = "";
        }

        // Path of a stored default icon, or empty; it feeds loadIconBitmap, which falls back to
        // DEFAULT_USER_ICON.
        String prefUserIcon = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("defaultUserIconPath", "");
        if (prefUserIcon == null || prefUserIcon.equals("")) {
            prefUserIcon = "";
        }

        if (userInfo != null) {
            // The placeholder drawable built from the default icon appears in userIconView while
            // or instead of the icon at iconUrl.
            ImageLoader.loadImage(getContext(), userInfo.iconUrl, new
                    BitmapDrawable(getContext().getResources(), ImageLoader.loadIconBitmap(getContext(), prefUserIcon, -1,
                    ImageUtils.IconDefaults.DEFAULT_USER_ICON)), userIconView, null,
                    -1, -1, null, true, userInfo.hasUserIcon());
            if (!userInfo.hasUserIcon()) { //If there is no user icon => remove the "delete icon" option from dialog
                // The resource array is copied into a list because the array itself cannot shrink;
                // removing index 2 drops the third entry.
                ArrayList<String> menuItems = new ArrayList<String>(Arrays.asList(dialogMenuItems));
                menuItems.remove(2);
                dialogMenuItems = menuItems.toArray(new String[menuItems.size()]);
            }
        } else {
            // Without user info no remote icon is loaded: the default icon is shown and the delete
            // entry removed the same way.
            userIconView.setImageDrawable(new BitmapDrawable(getContext().getResources(), ImageLoader.loadIconBitmap(getContext(), prefUserIcon, -1, ImageUtils.IconDefaults.DEFAULT_USER_ICON)));
            //If there is no user icon => remove the "delete icon" option from dialog
            ArrayList<String> menuItems = new ArrayList<String>(Arrays.asList(dialogMenuItems));
            menuItems.remove(2);
            dialogMenuItems = menuItems.toArray(new String[menuItems.size()]);

        }

        // Update nickname to correct status.
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recorded here rather than on submit, so the limit check uses the length after
                // the last edit.
                nicknameLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Update send button when nickname is changed
                refreshSubmitState();
            }
        });

        // Hide keyboard when nickname text change into end of edit
        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the search or done actions, or an Enter key press, unless Shift is held;
                // consuming them stops the default editor action.
                if (((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                        && ((event == null) || (!event.isShiftPressed()))) {

                    UserSettingsFragment.this.focusAndHideKeyboard();
                    return true; // Consume the event.
                }

                return false;
            }
        });

        // Open the dialog for change user icon
        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettingsFragment.this.focusAndHideKeyboard();
                // Dialog id 1 is what onListItemSelected checks; the dialog receives the current
                // dialogMenuItems, so removals above change what it shows.
                iconDialog = ListDialogFragment.newInstance(UserSettingsFragment.this, 1, null,
                        dialogMenuItems);
                iconDialog.show(getFragmentManager(),
                        "ListDialogFragment");
            }
        });

        // Sets the starting button state after all values are loaded; with nothing changed it
        // stays disabled.
        refreshSubmitState();

        // Api for update user information
        submitButton.setOnClickListener(submitClickListener);
        // Keep the keyboard hidden when the screen opens
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Gender counts as changed when a loaded code differs from the selection, for example "1"
     * loaded and female chosen; with no loaded code, any selection counts.
     */
    public final void refreshSubmitState() {
        // Only if change gender or birthday or nickname will refresh send button, or change user icon.
        boolean isGenderChanged = false;
        String genderStr = getSelectedGender();

        if (gender != null && !gender.isEmpty()) {
            isGenderChanged = !gender.equals(genderStr);
        } else {
            if (genderStr != null && !genderStr.isEmpty()) {
                isGenderChanged = true;
            }
        }

        // Enabled if the gender, the birthday, the nickname or the user icon has changed.
        submitButton.setEnabled(isGenderChanged || hasBirthdayChanged() || hasNicknameChanged() || iconChanged);
    }

    /**
     * An empty field is never a change, so clearing the nickname alone does not enable submit.
     */
    public final boolean hasNicknameChanged() {
        AppLog.trace();
        return !TextUtils.isEmpty(nicknameEdit.getText().toString()) && !nickname.equals(nicknameEdit.getText().toString());
    }

    /**
     * Compares the shown text with the loaded birthday; both are in display format, so an
     * unchanged date is not a change.
     */
    public final boolean hasBirthdayChanged() {
        AppLog.trace();
        return !TextUtils.isEmpty(birthdayText.getText().toString()) && !birthday.equals(birthdayText.getText().toString());
    }

    /**
     * Maps the checked radio button id to its enum code as a string; returns null when none is
     * checked, and accountUpdate then omits gender from the request.
     */
    public final String getSelectedGender() {
        int id = genderGroup.getCheckedRadioButtonId();
        UserSettingsFragment.Gender gender;
        if (id == R.id.user_gender_male) {
            gender = UserSettingsFragment.Gender.MALE;
        } else if (id == R.id.user_gender_female) {
            gender = UserSettingsFragment.Gender.FEMALE;
        } else if (id == R.id.user_gender_no_select) {
            gender = UserSettingsFragment.Gender.NO_SELECT;
        } else {
            return null;
        }

        return Integer.toString(gender.getGender());
    }

    /**
     * Gives focus to the nickname label so the text field loses it, then hides the soft keyboard
     * for this window.
     */
    public void focusAndHideKeyboard() {
        View textView = rootView.findViewById(R.id.nickname_label);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Binds every view used later; onViewCreated and the listeners assume these fields are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.user_settings_fragment, container, false);

        genderGroup = rootView.findViewById(R.id.user_gender_radio_group);
        birthdayText = rootView.findViewById(R.id.user_birthday_edit);
        birthdayHint = rootView.findViewById(R.id.user_birthday_edit_hint);
        nicknameLayout = rootView.findViewById(R.id.nickname_text_input_layout);
        nicknameEdit = rootView.findViewById(R.id.nickname_edit);
        userIconView = rootView.findViewById(R.id.user_icon_image_view);
        submitButton = rootView.findViewById(R.id.user_settings_button);
        // Full menu list, before onViewCreated may remove the delete entry.
        dialogMenuItems = getResources().getStringArray(R.array.user_icon_settings_dialog_menu);
        // Built with the field defaults 1980, 0, 1, since the user info is not read until
        // onViewCreated; this fragment receives the picked date in onDateSet.
        birthdayPicker = new DatePickerDialog(getContext(), this, year, month, day);

        // Uses the application context so the API object does not hold the activity.
        accountApi = new AccountApi(getActivity().getApplicationContext());

        return rootView;
    }

    /**
     * Disables the button first so another tap cannot start a second update; it is enabled again
     * only on a length error or a failed request.
     */
    public View.OnClickListener submitClickListener = new SafeClickListener() {
        @Override
        public void onClick(View view) {
            submitButton.setEnabled(false);
            focusAndHideKeyboard();
            // Check nickname whether exceed limit
            if (nicknameLength > 15) { //If nickname exceeds the limit of 15 characters
                // Show error message.
                nicknameLayout.setError(getString(R.string.nickname_edit_error));
                // Nickname longer than 15: the error is shown on the input layout and no request
                // is sent.
                submitButton.setEnabled(true);
            } else { // If nickname valid, send the update
                nicknameLayout.setError(null);
                showLoading(true);
                accountUpdate();
            }
        }
    };

    /**
     * Collects the current values into the saved fields, builds the request and sends it with
     * apiCallback as the result handler.
     */
    private void accountUpdate() {

        // Setup the gender to update
        String genderStr = getSelectedGender();
        // Saved before the call, so after a successful update refreshSubmitState compares against
        // the submitted gender.
        gender = genderStr;

        // When the user has changed the birthday
        if (hasBirthdayChanged()) {
            // When changing a date, take the date information
            birthday = birthdayText.getText().toString();
        }

        // No loaded or picked birthday yields an empty value; otherwise the request uses yyyyMMdd
        // from the date fields, for example 1985, 3, 12 gives "19850312".
        if (TextUtils.isEmpty(birthday)) {
            birthday = "";
        } else {
            birthday = String.format(ContentDescriptions.getLocale(), "%d%02d%02d", year, month, day);
        }

        if (hasNicknameChanged()) {
            // If nick name valid, save nick name to update
            nickname = nicknameEdit.getText().toString();
        }

        // Order matters: deletion sets both iconDeleted and iconChanged, so it is checked first.
        if (iconDeleted) { // Set user icon for update.
            iconFileData = "DELETE";
        } else if (!iconChanged) {
            iconFileData = "";
        } else {
            // Reads the bitmap currently displayed, which is the picked or captured icon because
            // every icon path sets it on userIconView.
            selectedBitmap = ((BitmapDrawable) userIconView.getDrawable()).getBitmap();
            //Make the string in base64 format out of the bitmap
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // JPEG at quality 100, Base64 without line breaks so the value stays on one line in
            // the parameter.
            iconFileData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        }

        AppLog.trace();
        // A fresh instance is used for this call, with the activity as context for the request
        // factory and resource strings.
        AccountApi accountApi = new AccountApi(getActivity());
        DataRequest requestParams = new RequestFactory(accountApi.context).create();
        // Gender is sent only when a radio button is checked; the other fields are always sent,
        // possibly empty.
        if (gender != null) {
            requestParams.params.put("gender", gender);
        }
        requestParams.params.put("birthday", birthday);
        requestParams.params.put("nickName", nickname);
        requestParams.params.put("iconFile", iconFileData);
        requestParams.params.put("appType", "2");
        // Endpoint built from the corporate domain and the update-account path resources.
        accountApi.sendRequest(UrlUtils.buildUrl(accountApi.context.getString(R.string.url_corporate_domain),
                accountApi.context.getString(R.string.api_update_account)), apiCallback, requestParams, false);
    }

    /**
     * Success closes the loading view and shows the finish dialog; failure and error re-enable
     * submit and show the same failure message.
     */
    public ApiCallback apiCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            AppLog.trace();

            // The loading view is hidden and dialog id 2 shown 100 ms later, on the main thread's
            // Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserSettingsFragment.this.showLoading(false);

                    // Show Dialog (id 2: update finished message)
                    AlertDialogFragment.create(UserSettingsFragment.this,
                            2, null, getString(R.string.update_account_finish)).showDialog(getFragmentManager());
                }
            }, 100L);

            // Fetches the account again after the update; its callbacks do nothing with the
            // result.
            accountApi = new AccountApi(getContext());
            accountApi.fetchAccount(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onFailure(int statusCode) {

                }

                @Override
                public void onError(String message) {

                }
            }, true);

        }

        // Leaves the entered values in place so the user can retry.
        @Override
        public void onFailure(int statusCode) {
            AppLog.trace();
            UserSettingsFragment.this.showLoading(false);
            submitButton.setEnabled(true);
            showError(getString(R.string.api_error_message_failed));
        }

        @Override
        public void onError(String message) {
            AppLog.trace();
            UserSettingsFragment.this.showLoading(false);
            submitButton.setEnabled(true);
            showError(getString(R.string.api_error_message_failed));
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by birthdayPicker with a 0-based month; updateBirthday returns the date in display
     * format and stores the 1-based month.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // When you change the date of birth
        String birthday = updateBirthday(year, month, dayOfMonth);
        birthdayText.setText(birthday);

        // It hides the prompt "please set birthday" when a date is set and sets it in the content label for vision impairment.
        if (!TextUtils.isEmpty(birthdayText.getText().toString()) && !this.birthday.equals(birthdayText.getText().toString())) {
            // Only a date differing from the loaded one hides the prompt and updates the spoken
            // description.
            birthdayHint.setVisibility(View.GONE);
            birthdayText.setContentDescription(birthdayText.getText().toString() + getString(R.string.accessibility_separation) + getString(R.string.accessibility_user_birthday_edit_hint));
        }
        refreshSubmitState();
    }

    @Override
    public void onListItemSelected(int dialogId, int index, String item) {
        // Dialog id 1: user icon menu (0: camera, 1: gallery, 2: default icon)
        if (dialogId == 1) {
            // After a delete the menu lacks its third entry, so only camera (0) and gallery (1)
            // are handled here.
            if (iconDeleted) {
                switch (index) {
                    case 0:
                        // Camera option handling
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) { // If no camera present
                            showError(getString(R.string.error_camera_not_have));
                        } else { // If camera present
                            // Check if permissions have already been granted
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Requests missing permissions one after the other; the camera
                                // opens from onRequestPermissionsResult once both are granted.
                                checkCameraPermission(); //If permissions not granted, ask user for permission
                            } else {
                                launchCamera(); //If permissions already granted open camera
                            }
                        }
                        break;
                    case 1:
                        // If user is uploading a new photo out of phone gallery
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType("image/*");
                        // Request code 12 routes the chosen image to the gallery branch of
                        // onActivityResult.
                        startActivityForResult(galleryIntent, 12);
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        // Camera option handling
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) { // If no camera present
                            showError(getString(R.string.error_camera_not_have));
                        } else { // If camera present
                            // Check if permissions have already been granted
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                checkCameraPermission(); //If permissions not granted, ask user for permission
                            } else {
                                launchCamera(); //If permissions already granted open camera
                            }
                        }
                        break;
                    case 1:
                        // If user is uploading a new photo out of phone gallery
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType("image/*");
                        startActivityForResult(galleryIntent, 12);
                        break;
                    // Shows the default icon in place of the current one; the change only reaches
                    // the server on submit.
                    case 2:
                        //If user wants to delete their icon
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Same fallback as in onViewCreated, so the default icon shown matches the
                        // one on first load.
                        String prefUserIcon = prefs.getString("defaultUserIconPath", "");
                        if (prefUserIcon == null || prefUserIcon.equals("")) {
                            prefUserIcon = "";
                        }
                        Bitmap defaultIcon = ImageLoader.loadIconBitmap(getContext(), prefUserIcon, -1, ImageUtils.IconDefaults.DEFAULT_USER_ICON);
                        userIconView.setImageDrawable(new BitmapDrawable(getContext().getResources(), defaultIcon));
                        // Dismissed here because the menu changes: the delete entry is removed and
                        // the flags record the pending delete.
                        iconDialog.dismiss();
                        //If there is no user icon => remove the "delete icon" option from dialog
                        ArrayList<String> menuItems = new ArrayList<String>(Arrays.asList(dialogMenuItems));
                        menuItems.remove(2);
                        dialogMenuItems = menuItems.toArray(new String[menuItems.size()]);
                        iconDeleted = true;
                        iconChanged = true;
                        refreshSubmitState();
                        break;
                }
            }
        }
    }

    /**
     * Makes an empty MediaStore image entry titled with the current milliseconds, then asks a
     * camera app to write the photo into it, with request code 23.
     */
    public final void launchCamera() {
        // Specify that the output to be saved to a file
        ContentValues values = new ContentValues();
        String timeStamp = System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.TITLE, timeStamp);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The uri is kept in iconUri, so the result branch can read and then delete the entry, and
        // a cancelled capture can remove it.
        iconUri = getContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);
        startActivityForResult(cameraIntent, 23);
    }

    /**
     * Camera permission is requested first with code 1002; when already granted, the storage check
     * follows.
     */
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    1002);
        } else {
            checkStoragePermission();
        }
    }

    /**
     * Storage permission uses code 1003; when already granted, the camera opens.
     */
    public final void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1003);
        } else {
            launchCamera();
        }
    }

    /**
     * Uses the bitmap in the intent's "data" extra, as returned by a camera app when no output uri
     * was used.
     */
    public void setIconFromIntent(Intent cameraIntent) {
        Bundle extras = cameraIntent.getExtras();
        Bitmap thumb = (Bitmap) extras.get("data");
        iconBitmap = thumb;
        selectedBitmap = thumb;
        userIconView.setImageBitmap(thumb);
        iconChanged = true;
        iconDeleted = false;
        refreshSubmitState();

        //If user has changed icon => add the "delete icon" option from dialog
        dialogMenuItems = getResources().getStringArray(
                R.array.user_icon_settings_dialog_menu);
    }

    /**
     * Routes results by request code: 12 gallery, 22 and 23 camera; a result code other than OK
     * skips all but the cleanup for 23.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set the icon picked out of the gallery
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            try {
                ImageProcessor processor = new ImageProcessor(getActivity());
                // A failed decode throws IOException, which leaves the old icon in place and shows
                // a processing error.
                Bitmap galleryBitmap = processor.decodeBitmap(data);
                selectedBitmap = galleryBitmap;
                userIconView.setImageBitmap(galleryBitmap);
                iconChanged = true;
                iconDeleted = false;
                refreshSubmitState();

                //If user has changed icon => add the "delete icon" option from dialog
                dialogMenuItems = getResources().getStringArray(
                        R.array.user_icon_settings_dialog_menu);
            } catch (IOException e) {
                AppLog.trace();
                showError(getString(R.string.processing_failed));
            }
        }

        //If the user selected to take a photo out of the camera
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            // A uri in the result intent takes priority over the one remembered in iconUri.
            if (data != null && data.getData() != null) {
                iconUri = data.getData();
            }

            if (iconUri != null) {
                // Asks the media scanner to index the file at the uri's path as a JPEG.
                MediaScannerConnection.scanFile(getContext(), new String[]{iconUri.getPath()},
                        new String[]{"image/jpeg"}, null);
                // An unreadable orientation stays 0, which is no rotation case, so deg stays 0.
                int orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(iconUri.getPath());
                    orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } catch (IOException e) {
                    // Without readable Exif data the photo is not rotated
                }

                // Maps the Exif orientation to a clockwise angle; mirrored and normal values fall
                // to the default and give 0.
                int deg = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        deg = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        deg = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        deg = 270;
                        break;
                    default:
                        break;
                }

                // Decode the saved photo, at half size when it is large, then remove the file
                Bitmap decodedBitmap = null;
                // First pass reads only the dimensions; when both exceed 2048 the image is decoded
                // at half size, so 4000x3000 becomes 2000x1500 while 3000x2000 stays full size.
                ContentResolver contentResolver = getContext().getContentResolver();
                try (InputStream stream = contentResolver.openInputStream(iconUri)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    if (options.outWidth > 2048 && options.outHeight > 2048) {
                        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                        sampleOptions.inSampleSize = 2;
                        decodedBitmap = BitmapFactory.decodeStream(stream, null, sampleOptions);
                    } else {
                        decodedBitmap = BitmapFactory.decodeStream(stream, null, null);
                    }
                    // The temporary photo file is removed once decoded.
                    File file = new File(iconUri.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IOException e) {
                    AppLog.trace();
                }

                // Rotation by the Exif angle before display, so a photo tagged ROTATE_90 appears
                // upright.
                Bitmap bitmap = new ImageProcessor(getActivity()).rotateBitmap(decodedBitmap, deg);
                iconBitmap = bitmap;
                selectedBitmap = bitmap;
                userIconView.setImageBitmap(bitmap);
                iconChanged = true;
                iconDeleted = false;
                refreshSubmitState();

                //If user has changed icon => add the "delete icon" option from dialog
                dialogMenuItems = getResources().getStringArray(
                        R.array.user_icon_settings_dialog_menu);
            } else {
                // No uri at all: the photo is taken from the intent's thumbnail extra instead.
                if (data != null) {
                    setIconFromIntent(data); // There is no bitmap, so interpret the data as directly returned from camera
                }
            }
        }

        // A cancelled capture leaves the entry made by launchCamera empty, so it is removed.
        if (requestCode == 23 && resultCode != Activity.RESULT_OK && iconUri != null) {
            // Deletes the empty entry that launchCamera inserted.
            getContext().getContentResolver().delete(iconUri, null, null);
        }

        //If the user selected to take a photo out of the camera
        if (requestCode == 23 && resultCode == Activity.RESULT_OK) {
            // A uri in the result intent replaces the one made by launchCamera.
            if (data != null && data.getData() != null) {
                iconUri = data.getData();
            }

            // Loads the full photo, reads its Exif orientation from a second stream, rotates it,
            // then deletes the MediaStore entry so the photo does not stay in the gallery.
            if (iconUri != null) {
                try {
                    // A failed load or Exif read goes to the catch below, leaving the previous
                    // icon and showing a processing error.
                    iconBitmap = MediaStore.Images.Media.getBitmap(
                            getContext().getContentResolver(), iconUri);
                    InputStream is = getActivity().getContentResolver()
                            .openInputStream(iconUri);
                    ExifInterface exif = new ExifInterface(is);
                    int ori = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    is.close();
                    // Same mapping as above, except that a missing tag defaults to
                    // ORIENTATION_NORMAL, which also gives 0.
                    int deg = 0;
                    switch (ori) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            deg = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            deg = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            deg = 270;
                            break;
                        default:
                            break;
                    }
                    iconBitmap = new ImageProcessor(getActivity()).rotateBitmap(iconBitmap, deg);
                    getContext().getContentResolver().delete(iconUri, null, null);
                    selectedBitmap = iconBitmap;
                    userIconView.setImageBitmap(selectedBitmap);
                    iconChanged = true;
                    iconDeleted = false;
                    refreshSubmitState();

                    //If user has changed icon => add the "delete icon" option from dialog
                    dialogMenuItems = getResources().getStringArray(
                            R.array.user_icon_settings_dialog_menu);
                } catch (IOException e) {
                    AppLog.trace();
                    showError(getString(R.string.processing_failed));
                }
            } else {
                // Returns without changes when the result carries no uri either.
                if (data == null || data.getData() == null) {
                    return;
                }
                try {
                    iconBitmap = MediaStore.Images.Media.getBitmap(
                            getContext().getContentResolver(), data.getData());
                    InputStream is = getActivity().getContentResolver()
                            .openInputStream(iconUri);
                    ExifInterface exif = new ExifInterface(is);
                    int ori = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int deg = 0;
                    switch (ori) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            deg = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            deg = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            deg = 270;
                            break;
                        default:
                            break;
                    }
                    iconBitmap = new ImageProcessor(getActivity()).rotateBitmap(iconBitmap, deg);
                    getContext().getContentResolver().delete(iconUri, null, null);
                    selectedBitmap = iconBitmap;
                    userIconView.setImageBitmap(selectedBitmap);
                    iconChanged = true;
                    iconDeleted = false;
                    refreshSubmitState();

                    //If user has changed icon => add the "delete icon" option from dialog
                    dialogMenuItems = getResources().getStringArray(
                            R.array.user_icon_settings_dialog_menu);
                } catch (IOException e) {
                    AppLog.trace();
                }
            }
        }
    }

    /**
     * Stores the parts with the month made 1-based, builds yyyyMMdd and converts it to the display
     * format from resources.
     */
    public final String updateBirthday(int year, int month, int day) {
        this.year = year;
        // Input is 0-based as the DatePicker gives it, so 2 (March) is stored as 3.
        this.month = month + 1;
        this.day = day;
        // Digits are formatted with the app's locale setting, so year 1985, month 3, day 12 gives
        // "19850312".
        String birthday = String.format(ContentDescriptions.getLocale(), "%d%02d%02d", this.year, this.month, this.day);
        return ContentDescriptions.convertDateFormat(birthday, "yyyyMMdd", getContext().getString(R.string.date_format_user_birthday));
    }

    /**
     * Continues the permission chain: a granted camera (1002) leads to the storage check, a
     * granted storage (1003) opens the camera, and a denial shows its own error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1002:
                // An empty result array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                } else {
                    showError(getString(R.string.error_camera_permission));
                }
                break;
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    showError(getString(R.string.error_storage_permission));
                }
                break;
        }
    }

    /**
     * Shows or hides the loading overlay in the root view; while it shows, submit is already
     * disabled.
     */
    public void showLoading(boolean waiting) {
        rootView.findViewById(R.id.loading).setVisibility(waiting ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the finish dialog (id 2) has an action: any of its buttons leaves this screen.
     */
    @Override
    public void onAlertDialogButtonClick(int dialogId, int buttonId) {
        // Dialog id 2: update finished message
        if (dialogId == 2) {
            // Pops immediately so the previous screen shows at once.
            getFragmentManager().popBackStackImmediate();
        }
    }
}
