/*
 * Lets the user edit the theme of a device or group: its title, its icon or photo, and a
 * background color. Tapping the icon opens a dialog. Choosing or taking a photo leads to a square
 * crop, then to a color picker activity. The cropped file is then decoded on a worker thread,
 * shown, and handed to the listener with the chosen color string. Title edits are trimmed and
 * checked when Done or Enter is pressed, then offered to the listener. setListener must be called
 * before any user action, and setMode before onActivityCreated, because the callbacks use both
 * fields.
 */
package com.obnonor.dch.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.activity.SelectColorActivity;
import com.obnonor.dch.ui.activity.SelectIconActivity;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.image.SixImageCache;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.belderio.utils.ImageUtils;
import org.cylatro.utils.SoftKeyboardUtils;

public class DetailThemeFragment extends Fragment {

    private static final String TAG = "DetailThemeFragment";

    /**
     * All four request codes share one switch in onActivityResult with Crop.REQUEST_CROP, so they
     * must stay distinct from each other and from it.
     */
    private final int REQUEST_CHOOSE_ICON = 101;
    private final int REQUEST_CHOOSE_PHOTO = 102;
    private final int REQUEST_TAKE_PHOTO = 103;
    private final int REQUEST_CHOOSE_BACKGROUND = 104;

    protected ImageView mIconView;
    protected ImageView mBGView;
    protected EditText mTitleEditText;

    /**
     * Its id is sent to the color picker as the preselected color, and its color string is passed
     * on with every changed photo.
     */
    protected BGImageConfig.BGColor mBGColor = BGImageConfig.BGColor.GRAY;
    /**
     * This is the source the crop step reads: either a gallery URI or the camera's output file.
     */
    private Uri mSelectedImageUri;
    /**
     * This is the crop output, which is both handed to the color picker and decoded as the final
     * photo.
     */
    private Uri mCroppedImageUri;

    protected String mTitle;

    /**
     * This is the maximum width and height, in pixels, used when decoding the cropped photo.
     */
    private static final int IMAGE_CROP_CONSTRAINT = 640;
    /**
     * Every capture writes to this same file in the app's external pictures directory, overwriting
     * the previous one.
     */
    private static final String TAKE_PHOTO_TMP_FILENAME = "tmp";

    public enum Mode {
        DEVICE,
        GROUP_DETAIL,
        GROUP_ADD
    }

    /**
     * The mode chooses which dialog items are offered, is passed to the icon picker, and controls
     * the toolbar mirroring and the initial keyboard focus.
     */
    private Mode mMode = null;
    private OnThemeChangedListener mListener = null;

    /**
     * This holds the most recent validation alert, so that callers can reach it through
     * getEmptyNameAlertDialog.
     */
    private AlertDialog mEmptyNameAlertDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_detail_theme, container, false);

        mIconView = (ImageView) layout.findViewById(R.id.button_photo);
        mBGView = (ImageView) layout.findViewById(R.id.image_background);
        mTitleEditText = (EditText) layout.findViewById(R.id.icon_title_edit_text);
        // The listeners are attached here, so setEnable, setTitle and setIcon only work after this
        // method has run.
        mIconView.setOnClickListener(mIconOnClickListener);
        mTitleEditText.setOnEditorActionListener(mTitleEditorActionListener);
        mTitleEditText.addTextChangedListener(mTitleTextChangeWatcher);
        mTitleEditText.setOnFocusChangeListener(mTitleFocusChangeListener);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // When adding a group, the title gets focus and the keyboard straight away; this only
        // works if setMode ran before this lifecycle step.
        if (mMode == Mode.GROUP_ADD) {
            editTextRequestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo flow chains results: CHOOSE_PHOTO or TAKE_PHOTO starts the crop, REQUEST_CROP
        // opens the color picker, and CHOOSE_BACKGROUND applies the color and publishes the photo.
        switch (requestCode) {
            case REQUEST_CHOOSE_ICON:
                if (resultCode == Activity.RESULT_OK) {
                    // If the extra is absent, icon number 0 is reported.
                    int selectedIconNo = data.getIntExtra("ExtraIconNo", 0);
                    mListener.onIconPicked(selectedIconNo);
                }
                break;
            case REQUEST_CHOOSE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedImageUri = data.getData();
                    Boolean retake = false;
                    cropImage(retake);
                }
                break;
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // This rebuilds the same URI that takePhoto gave the camera: a FileProvider
                    // content URI on API 23 and above, a plain file URI below.
                    File outFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAKE_PHOTO_TMP_FILENAME);
                    if (Build.VERSION.SDK_INT >= 23) {
                        mSelectedImageUri = FileProvider.getUriForFile(getActivity(), "com.drarano.mydlinkmyhome.fileprovider", outFile);
                    } else {
                        mSelectedImageUri = Uri.fromFile(outFile);
                    }
                    Boolean retake = true;
                    cropImage(retake);
                }
                break;
            case REQUEST_CHOOSE_BACKGROUND:
                if (resultCode == Activity.RESULT_OK) {

                    // The number indexes BGColor.values(); for example, 2 selects the third
                    // constant.
                    int selectedBGNo = data.getIntExtra("background_color_no", -1);

                    setBGColor(BGImageConfig.BGColor.values()[selectedBGNo]);
                    // This decodes the cropped file and reports it together with the color just
                    // set.
                    onPhotoChanged();
                }
                break;
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {

                    // A true "retake" extra in the crop result relaunches the camera instead of
                    // continuing to the color step.
                    Boolean retakePhoto = data.getBooleanExtra("retake", false);
                    if (retakePhoto) {
                        takePhoto();
                        break;
                    }
                    mCroppedImageUri = Crop.getOutput(data);
                    chooseBgColor();
                }
                else if (resultCode == Crop.RESULT_ERROR) {
                    // A crop error shows its message; a cancelled crop falls through and does
                    // nothing.
                    Toast.makeText(getActivity(), Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void setMode(Mode mode) {
        this.mMode = mode;
    }

    /**
     * Disabling removes the icon's click handler and title focusability; enabling restores both,
     * including focus in touch mode.
     */
    public void setEnable(boolean enable) {
        if(enable) {
            mIconView.setOnClickListener(mIconOnClickListener);
            mTitleEditText.setFocusable(true);
            mTitleEditText.setFocusableInTouchMode(true);
        } else {
            mIconView.setOnClickListener(null);
            mTitleEditText.setFocusable(false);
        }
    }

    public void setListener(OnThemeChangedListener listener) {
        mListener = listener;
    }

    public EditText getEditText() {
        return mTitleEditText;
    }

    /**
     * The view must exist, since the text is written straight into the edit field.
     */
    public void setTitle(String title) {
        mTitle = title;
        mTitleEditText.setText(mTitle);
    }

    /**
     * The title is trimmed and the trimmed text written back; for example, "  Kitchen " becomes
     * "Kitchen". An empty result, or one that String.matches fully against the punctuation pattern
     * from resources, shows an alert. Otherwise the listener decides. Only when it accepts does
     * the keyboard hide, focus clear and mTitle update, and only then is true returned.
     */
    public boolean onTitleTextChanged() {
        boolean updated = false;
        String newNickName = mTitleEditText.getText().toString().trim();
        mTitleEditText.setText(newNickName);
        if (newNickName.equals("")) {
            mEmptyNameAlertDialog = DialogUtil.alert(getActivity(), R.string.warning_edittext_empty_error_msg, R.string.ok);
        } else if(newNickName.matches(getString(R.string.warning_excluded_punctuation))) {
            mEmptyNameAlertDialog =  DialogUtil.alert(getActivity(), R.string.warning_edittext_punctuation, R.string.ok);
        } else if (mListener.onNameChanged(newNickName)) {
            SoftKeyboardUtils.hideSoftKeyboard(getActivity(), mTitleEditText);
            mTitleEditText.clearFocus();
            mTitle = newNickName;
            updated = true;
        }
        return updated;
    }

    private void editTextRequestFocus() {
        mTitleEditText.requestFocus();
        // This puts the cursor after the last character before the keyboard opens.
        mTitleEditText.setSelection(mTitleEditText.length());
        SoftKeyboardUtils.showSoftKeyboard(getActivity(), mTitleEditText);
    }

    public void setIcon(int iconResId, int iconColorResId) {
        mIconView.setImageResource(iconResId);
        LogUtil.d(TAG, "icon Id: " + iconResId);
        // FIT_START is the same scale type that resetIcon restores for non-photo icons.
        mIconView.setScaleType(ImageView.ScaleType.FIT_START);
        mIconView.setBackgroundColor(iconColorResId);
    }

    public void setBGColor(BGImageConfig.BGColor color) {
        mBGColor = color;
        // Before onCreateView, only the field is stored and no image is set.
        if (mBGView != null) {
            int bgResId = BGImageConfig.BACKGROUND_RES_IDS[mBGColor.getId()];
            mBGView.setImageResource(bgResId);
        }
    }

    /**
     * An invalid URL is ignored. The URL is stored as the view's tag, so a result from an earlier
     * fetch is dropped once a newer URL replaces the tag.
     */
    public void setPhotoFromUrl(String url) {
        if(URLUtil.isValidUrl(url)) {
            mIconView.setTag(url);
            SixImageCache.getInstance(getActivity()).fetch(url, new SixCacheCallback<String, Drawable>() {
                @Override
                public void onProgress(String key, long current, long total) {

                }

                @Override
                public void onCache(String key, final Drawable item) {
                    if(key.equals(mIconView.getTag().toString())) {
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                mIconView.setImageDrawable(item);
                                // This clears any padding left from icon mode, so the photo fills
                                // the view with CENTER_CROP.
                                mIconView.setPadding(0, 0, 0, 0);
                                mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        });
                    }
                }

                @Override
                public void onFail(String key, String message) {
                }
            }, true);
        }
    }

    /**
     * The file is decoded off the UI thread, within 640x640, and shown through runOnUiThread.
     * Because uri.getPath is read as a file path, the URI must be file-based, as the crop output
     * is. When photoChanged is true, the listener is called from the worker thread with the bitmap
     * and the current color string.
     */
    public void setPhotoFromFile(final Uri uri, final Boolean photoChanged) {

        Runnable loadPhoto = new Runnable() {
            @Override
            public void run() {
                final Bitmap devicePhoto = ImageUtil.decode(uri.getPath(), IMAGE_CROP_CONSTRAINT, IMAGE_CROP_CONSTRAINT, true, true);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIconView.setImageBitmap(devicePhoto);
                        mIconView.setPadding(0, 0, 0, 0);
                        mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
                if(photoChanged) {
                    final String bgString = mBGColor.getColorString();
                    LogUtil.d(TAG, "saved bgString: " + bgString);
                    mListener.onPhotoChanged(devicePhoto, bgString);
                }
            }
        };
        new Thread(loadPhoto).start();
    }

    private void pickIcon() {
        Intent selectIconIntent = new Intent(getActivity(), SelectIconActivity.class);
        // The mode travels as the icon type, so the picker can tailor its choices.
        selectIconIntent.putExtra("ExtraIconType", mMode);
        startActivityForResult(selectIconIntent, REQUEST_CHOOSE_ICON);
    }

    private void pickPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Any image MIME type is accepted from the gallery picker.
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CHOOSE_PHOTO);
    }

    private void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAKE_PHOTO_TMP_FILENAME);
        // From API 23 a FileProvider content URI is used and the camera is granted read and write
        // access to it; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= 23) {
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mSelectedImageUri = FileProvider.getUriForFile(getActivity(), "com.drarano.mydlinkmyhome.fileprovider", outFile);
        } else {
            mSelectedImageUri = Uri.fromFile(outFile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,  mSelectedImageUri);
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
    }


    private void cropImage(Boolean retake) {
        String fileName = ImageUtils.getNow();

        // Each crop writes a new file in the cache directory, named by ImageUtils.getNow.
        Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), fileName));
        String titleString = mTitleEditText.getText().toString();
        // The output is square and at most 100 by 100. Passing this fragment routes the result to
        // its onActivityResult under Crop.REQUEST_CROP.
        Crop.of(mSelectedImageUri, outputUri)
                .asSquare()
                .withMaxSize(100, 100)
                .start(getActivity(), this);
    }

    /**
     * The picker receives the cropped image, the saved title and the current color id to
     * preselect.
     */
    private void chooseBgColor() {
        Intent selectColorIntent = new Intent(getActivity(), SelectColorActivity.class);
        selectColorIntent.setData(mCroppedImageUri);
        LogUtil.d("DetailThemeFragment", "detail_image_uri:" + mCroppedImageUri);
        selectColorIntent.putExtra("title", mTitle);
        selectColorIntent.putExtra("background_color_no", mBGColor.getId());
        startActivityForResult(selectColorIntent, REQUEST_CHOOSE_BACKGROUND);
    }

    private void resetIcon() {
        mIconView.setScaleType(ImageView.ScaleType.FIT_START);
        // This restores the 8dp left padding that photo display cleared, before the listener
        // supplies the icon.
        int paddingLeft = ImageUtils.dp2px(getActivity(), 8);
        mIconView.setPadding(paddingLeft, 0, 0, 0);
        mListener.onIconReset();
    }

    private void onPhotoChanged() {
        setPhotoFromFile(mCroppedImageUri, true);
    }

    /**
     * Device and group modes use different item arrays, but their positions must match the 0 to 3
     * mapping in mSelectIconOnClickListener.
     */
    protected View.OnClickListener mIconOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int selections;
            if(mMode == Mode.DEVICE) {
                selections = R.array.choose_device_detail_image;
            } else {
                selections = R.array.choose_group_detail_image;
            }
            builder.setItems(selections, mSelectIconOnClickListener);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    private DialogInterface.OnClickListener mSelectIconOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positions map to: 0 icon, 1 gallery, 2 camera, 3 reset; any other index is
            // ignored.
            switch(which) {
                case 0:
                    pickIcon();
                    break;
                case 1:
                    pickPhoto();
                    break;
                case 2:
                    takePhoto();
                    break;
                case 3:
                    resetIcon();
                    break;
            }
        }
    };

    protected TextView.OnEditorActionListener mTitleEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Either the IME Done action or a hardware Enter key-down commits the title. The event
            // is reported as consumed unless Shift is held, so Shift+Enter still reaches default
            // handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                onTitleTextChanged();
                handled = ((event == null) || !event.isShiftPressed());
            }
            return handled;
        }
    };

    protected TextWatcher mTitleTextChangeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While typing, the toolbar mirrors the title except when adding a group; the host
            // activity must be a BaseActivity.
            if(mMode != Mode.GROUP_ADD) {
                ((BaseActivity) getActivity()).setToolbarTitle(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    protected View.OnFocusChangeListener mTitleFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LogUtil.d("mTitleFocusChangeListener " + hasFocus);
            // Gaining focus moves the cursor to the end and shows the keyboard. The icon is
            // disabled while the title has focus, so the photo dialog cannot open during an edit.
            if (hasFocus) {
                editTextRequestFocus();
            }
            mIconView.setEnabled(!hasFocus);
            mListener.onNameFocusChanged(hasFocus);
        }
    };

    public AlertDialog getEmptyNameAlertDialog() {
        return mEmptyNameAlertDialog;
    }

    public interface OnThemeChangedListener {
        /**
         * Each method is called from a user action in this fragment; onPhotoChanged may run on a
         * worker thread.
         */
        void onNameFocusChanged(Boolean hasFocus);
        /**
         * Returning false rejects the name, so the field keeps focus and mTitle stays unchanged.
         */
        boolean onNameChanged(String nickname);
        void onIconPicked(int iconNo);
        void onIconReset();
        void onPhotoChanged(Bitmap photo, String bg);
    }
}
