/*
 * A single form that creates a new card or edits an existing one, with the mode and card taken
 * from the arguments set by createInstance. Pictures come from the camera or gallery, are cropped
 * and then decoded from one shared temp file; barcodes are scanned or entered by hand and then
 * re-rendered. Activities are started through the host activity, so their results arrive there,
 * and the public methods here (prepareGalleryPhotoToCrop, startCropImage, setSelectedPhoto,
 * onBarcodeScanned) continue the flow. Each picture is saved asynchronously by ImageManager, and
 * the save callback writes the stored path into the card according to the task's tag. The card
 * reaches the DAO only when Create/Edit is pressed with a title and at least one side picture.
 */
package com.jaltatec.cardstorage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.custom.BarcodeSelector;
import com.jaltatec.cardstorage.custom.BitmapSelector;
import com.jaltatec.cardstorage.custom.ImageSelector;
import com.jaltatec.cardstorage.dialogs.ManualBarcodeGeneratorDialog;
import com.jaltatec.cardstorage.dialogs.SelectOptionDialog;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.persistence.InternalStorageContentProvider;
import com.jaltatec.cardstorage.util.Barcode;
import com.jaltatec.cardstorage.util.BarcodeHelper;
import com.jaltatec.cardstorage.util.StreamHelper;
import com.jaltatec.cardstorage.util.ToastHelper;
import com.jaltatec.cardstorage.util.Utils;
import com.jaltatec.imagemanager.DownloadTask;
import com.jaltatec.imagemanager.ImageManager;
import com.jaltatec.imagemanager.SaveBitmapTask;
import com.jaltatec.imagemanager.SaveFileTask;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class CreateCardFragment extends DataFragment
        implements
        View.OnClickListener,
        SaveFileTask.BitmapCompressionListener, BarcodeHelper.BarcodeListener, ImageSelector.BitmapSelectorListener {

    public static final String tag = CreateCardFragment.class.getSimpleName();
    /**
     * Request codes sent with startActivityForResult on the host activity, so that results
     * arriving there can be told apart.
     */
    public static final int REQUEST_CODE_CROP_IMAGE = 9002;
    public static final int REQUEST_CODE_TAKE_PICTURE = 9003;
    public static final int REQUEST_CODE_GALLERY = 9004;

    /**
     * Card height as a percentage of its width. A card 100 units wide is 63 high, and this ratio
     * sets the preview height, the crop aspect and the crop output size.
     */
    public static final int CARD_HEIGHT_PROPORTION = 63;

    /**
     * Form state: a new empty card in create mode, or the argument card in edit mode. Picture
     * paths are set as saves finish, but text, label and barcode value are written only when
     * Create/Edit is pressed.
     */
    private Card card;
    /**
     * Copy taken before any edit, used to restore on cancel and to find replaced picture files
     * after an update. It stays null in create mode, and only edit-mode paths read it.
     */
    private Card cardBeforeUpdate;

    private EditText txtTitle;
    private EditText txtDesc;
    private RadioGroup labelGroup;

    private BitmapSelector frontImageSelector;
    private BitmapSelector backImageSelector;
    private BarcodeSelector barcodeSelector;
    /**
     * Decoded barcode data, held apart from the card until onEditCompleted copies it in. It is
     * cleared when the barcode image is deleted.
     */
    private String barcodeValue;

    private Button btnCreate;
    private Button btnCancel;
    private Button btnDelete;

    /**
     * One scratch file shared by the camera output, the gallery copy, the cropper input and
     * setSelectedPhoto. Each new pick overwrites it.
     */
    public File tempFile;

    private boolean isFragmentInCreateMode;
    /**
     * Set in onLoadImageRequest before the source dialog opens. It tells setSelectedPhoto whether
     * the result becomes the front or the back picture, for gallery picks as well as camera shots.
     */
    private boolean isCameraRequestFrontPicture;

    private ProgressDialog progressDialog;
    private ImageManager imageManager;

    private int cardPreviewWidth;
    private int cardPreviewHeight;
    private int displayHeight;
    private int displayWidth;
    /**
     * Display width divided by display height, e.g. 720x1280 gives 0.5625. It chooses the crop
     * output branch in defineOutputX and defineOutputY.
     */
    private float screenRatio;

    /**
     * Create mode, with no card argument.
     */
    public static CreateCardFragment createInstance() {
        return createInstance(true, null);
    }

    /**
     * Edit mode for the given card.
     */
    public static CreateCardFragment createInstance(Card card) {
        return createInstance(false, card);
    }

    /**
     * Mode and card go into the arguments bundle, so onCreateView can read them back when the
     * fragment is recreated. The card must therefore be Serializable, and it is null in create
     * mode.
     */
    private static CreateCardFragment createInstance(boolean isCreateLaunchMode, Card card) {
        Bundle params = new Bundle();
        params.putBoolean(ATTRIBUTE_LAUNCH_MODE, isCreateLaunchMode);
        params.putSerializable(ATTRIBUTE_CARD, card);

        CreateCardFragment fragment = new CreateCardFragment();
        fragment.setArguments(params);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called, where the menu is cleared.
        setHasOptionsMenu(true);

        // Mode and card are read again from the arguments each time the view is created. In edit
        // mode the copy is taken before the form can touch the card.
        isFragmentInCreateMode = getArguments().getBoolean(ATTRIBUTE_LAUNCH_MODE);
        if (isFragmentInCreateMode) {
            card = new Card();
        } else {
            card = (Card) getArguments().getSerializable(ATTRIBUTE_CARD);
            cardBeforeUpdate = card.copy();
        }

        View v = inflater.inflate(R.layout.new_card, container, false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        screenRatio = (float) displayWidth / displayHeight;
        cardPreviewWidth = displayWidth;
        // Preview height is 63% of the display width. For example 720 * 63 / 100 = 453.6, which
        // truncates to 453.
        cardPreviewHeight = (int) (((displayWidth * CARD_HEIGHT_PROPORTION) / 100.0f));

        imageManager = getImageManager();
        tempFile = InternalStorageContentProvider.defineTempFile(getActivity());

        // initUI must run first, because correctViewDependingLaunchMode uses the buttons and
        // selectors it looks up.
        initUI(v);
        correctViewDependingLaunchMode(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Releases the bitmaps held by the selectors and the root layout's drawables before super,
        // while getView still returns this fragment's view.
        frontImageSelector.recycle();
        backImageSelector.recycle();
        barcodeSelector.recycle();
        Utils.clearDrawables((ViewGroup) getView().findViewById(R.id.layoutNewCardRoot));
        super.onDestroyView();
    }

    /**
     * Edit mode relabels Create as Edit, hides Cancel and fills the form. Create mode hides Delete
     * and removes its listener.
     */
    private void correctViewDependingLaunchMode(View v) {
        if (!isFragmentInCreateMode) {
            btnCreate.setText(R.string.btn_edit);
            btnCancel.setVisibility(View.GONE);
            fillFieldsForEdit(card);
        } else {
            btnDelete.setOnClickListener(null);
            btnDelete.setVisibility(View.GONE);
        }
    }

    private void initUI(View v) {
        btnCreate = (Button) v.findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(this);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        frontImageSelector = (BitmapSelector) v.findViewById(R.id.layoutFrontImageContainer);
        frontImageSelector.setSelectorListener(this);
        backImageSelector = (BitmapSelector) v.findViewById(R.id.layoutBackImageContainer);
        backImageSelector.setSelectorListener(this);
        barcodeSelector = (BarcodeSelector) v.findViewById(R.id.selectorBarcode);
        barcodeSelector.setSelectorListener(this);

        txtTitle = (EditText) v.findViewById(R.id.txtCardTitle);
        txtDesc = (EditText) v.findViewById(R.id.txtCardDesc);
        labelGroup = (RadioGroup) v.findViewById(R.id.rgMarkers);
        // Default label. In edit mode fillFieldsForEdit overrides it with the card's own label.
        labelGroup.check(R.id.rbYellow);
    }

    private void fillFieldsForEdit(Card card) {
        txtTitle.setText(card.getTitle());
        txtDesc.setText(card.getDescription());
        labelGroup.check(card.getLabel().getRadioButtonId());

        loadImageToSelector(card.getFrontPicture(), frontImageSelector);
        loadImageToSelector(card.getBackPicture(), backImageSelector);
        loadImageToSelector(card.getBarcodePicture(), barcodeSelector);

        String value = card.getBarcodeValue();
        // Copied even when null, so saving without touching the barcode keeps the stored value
        // unchanged.
        barcodeValue = value;
        if (value != null) {
            barcodeSelector.setBarcodeValue(value);
        }
    }

    /**
     * Null paths are skipped. The selector switches to content-ready mode as soon as the load is
     * queued, before the bitmap arrives.
     */
    private void loadImageToSelector(String filePath, ImageSelector imageSelector) {
        if (filePath != null) {
            DownloadTask downloadTask = createTaskForCardPhotos(imageSelector.getBitmapContainer(), filePath);
            imageManager.loadImage(downloadTask);
            imageSelector.setContentReadyMode();
        }
    }

    private DownloadTask createTaskForCardPhotos(ImageView container, String fileName) {
        Animation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);

        // Decodes at 1.5x the preview size, e.g. 720x453 becomes 1080x679, with a 200 ms fade-in.
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        return new DownloadTask.Builder()
                .loadTo(container)
                .file(fileName)
                .scaleToProportionaly((int) (cardPreviewWidth * 1.5f), (int) (cardPreviewHeight * 1.5f))
                .animation(anim)
                .config(Bitmap.Config.RGB_565)
                .build();
    }


    @Override
    public void onClick(View v) {
        // btnCreate handles both Create and, after relabelling, Edit.
        switch (v.getId()) {
            case R.id.btnDelete: {
                deleteCard();
                break;
            }
            case R.id.btnCancel: {
                onEditCancelled();
                closeFragment();
                break;
            }
            case R.id.btnCreate: {
                onEditCompleted();
                break;
            }
        }
    }

    private void initBarcodeScan() {
        // The scan result goes to the host activity and returns here through onBarcodeScanned.
        IntentIntegrator integrator = new IntentIntegrator(getSherlockActivity());
        integrator.initiateScan();
    }

    private void onEditCompleted() {
        // The form is copied into the card before validation, so a failed check still leaves the
        // card changed; onEditCancelled undoes that in edit mode. The title is trimmed and
        // upper-cased, e.g. "  Gym card " becomes "GYM CARD". The description is trimmed and
        // lower-cased, both using the default locale.
        Locale currentLocale = Locale.getDefault();
        card.setLabel(getSelectedLabelOrAssignDefault());
        card.setTitle(txtTitle.getText().toString().trim().toUpperCase(currentLocale));
        card.setDescription(txtDesc.getText().toString().trim().toLowerCase(currentLocale));
        card.setBarcodeValue(barcodeValue);

        if (isCardFilledProperly(card)) {
            if (isFragmentInCreateMode) {
                createNewCard(card);
            } else {
                updateCard(card);
            }
        }
    }

    /**
     * Only the first failing rule shows a toast, with the title checked before the pictures.
     * Either the front or the back picture is enough, and the barcode is optional.
     */
    private boolean isCardFilledProperly(Card card) {
        boolean result = false;
        boolean titleEmpty = card.getTitle().isEmpty();
        boolean pictureLessCard = card.getBackPicture() == null && card.getFrontPicture() == null;
        if (titleEmpty) {
            showToast(ToastHelper.ToastType.ERROR, R.string.error_card_title_is_empty_);
        } else if (pictureLessCard) {
            showToast(ToastHelper.ToastType.ERROR, R.string.error_no_card_photo);
        } else {
            result = true;
        }
        return result;
    }

    private CardLabel getSelectedLabelOrAssignDefault() {
        int selectedId = labelGroup.getCheckedRadioButtonId();
        // -1 is RadioGroup's "nothing checked" value, which maps to BLUE.
        return selectedId == -1 ? CardLabel.BLUE : CardLabel.getLabelByButtonId(selectedId);
    }

    private void updateCard(Card card) {
        // Writes this.card, which is the same object onEditCompleted passes in. Success means at
        // least one row changed.
        int rowsUpdated = getDAO().updateCard(this.card);
        if (rowsUpdated > 0) {
            showToast(ToastHelper.ToastType.OK, R.string.message_card_updated);
            // Old files are deleted only after the new paths are stored, and before the fragment
            // closes and listeners are told.
            checkUnusedPictures();
            closeFragment();
            alarmCardEdited(this.card);
        } else {
            showToast(ToastHelper.ToastType.ERROR, R.string.error_card_creation_failed);
        }
    }

    /**
     * Deletes the stored pictures that were replaced or removed during editing.
     */
    private void checkUnusedPictures() {
        // Each old path is compared with the current one. A path that is unchanged is kept, and
        // one that was replaced or set to null has its file deleted.
        String filename = cardBeforeUpdate.getFrontPicture();
        if (filename != null && !filename.equals(card.getFrontPicture())) {
            imageManager.delete(filename);
        }
        filename = cardBeforeUpdate.getBackPicture();
        if (filename != null && !filename.equals(card.getBackPicture())) {
            imageManager.delete(filename);
        }
        filename = cardBeforeUpdate.getBarcodePicture();
        if (filename != null && !filename.equals(card.getBarcodePicture())) {
            imageManager.delete(filename);
        }
    }

    private void createNewCard(Card card) {
        long id = getDAO().insertCard(card);
        // The id is set on the card before alarmCardCreated, so listeners receive the stored id.
        if (id > -1) {
            card.setId(id);
            alarmCardCreated(card);
            showToast(ToastHelper.ToastType.OK, R.string.message_card_created);
            closeFragment();
        } else {
            showToast(ToastHelper.ToastType.ERROR, R.string.error_card_creation_failed);
        }
    }

    private void closeFragment() {
        getMainActivity().removeFragment(this);
    }

    private void deleteCard() {
        // Option one confirms the deletion: it deletes from the DAO, closes the fragment and
        // notifies the activity. Option two only dismisses the dialog.
        SelectOptionDialog deleteDialog = SelectOptionDialog.createInstance(R.string.dialog_confirm_card_delete,
                R.string.btn_accept_delete, R.string.btn_cancel_delete);
        deleteDialog.setOptionDialogListener(new SelectOptionDialog.OptionDialogListener() {

            @Override
            public void optionTwoSelected() {
                // do nothing
            }

            @Override
            public void optionOneSelected() {
                getDAO().deleteCard(card);
                closeFragment();
                alarmCardDeleted(card);
            }
        });

        // commitAllowingStateLoss avoids the exception a plain commit throws after the activity
        // state is saved.
        FragmentTransaction fTrans = getActivity().getSupportFragmentManager().beginTransaction();
        fTrans.add(deleteDialog, deleteDialog.getClass().getSimpleName());
        fTrans.commitAllowingStateLoss();
    }

    private void pickPhoto() {
        // Option one opens the camera and option two opens the gallery.
        // isCameraRequestFrontPicture is already set by then.
        SelectOptionDialog pickDialog = SelectOptionDialog.createInstance(R.string.dialog_select_picture_source,
                R.string.btn_from_camera, R.string.btn_from_gallery);
        pickDialog.setOptionDialogListener(new SelectOptionDialog.OptionDialogListener() {

            @Override
            public void optionTwoSelected() {
                takePictureFromGallery();
            }

            @Override
            public void optionOneSelected() {
                takePictureFromCamera();
            }
        });

        FragmentTransaction fTrans = getActivity().getSupportFragmentManager().beginTransaction();
        fTrans.add(pickDialog, pickDialog.getClass().getSimpleName());
        fTrans.commitAllowingStateLoss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item while this form is shown.
        menu.clear();
    }

    /**
     * The cropper gets tempFile's path, a 100:63 aspect and the computed output size. Its result
     * reaches the host activity with REQUEST_CODE_CROP_IMAGE, and setSelectedPhoto then decodes
     * tempFile.
     */
    public void startCropImage() {
        Crashlytics.log("starting crop image");
        Crashlytics.setInt("outputX", defineOutputX());
        Crashlytics.setInt("outputY", defineOutputY());
        Intent intent = new Intent(getMainActivity(), CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 100);
        intent.putExtra("aspectY", CARD_HEIGHT_PROPORTION);
        intent.putExtra("outputX", defineOutputX());
        intent.putExtra("outputY", defineOutputY());
        getMainActivity().startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Depending on user screen orientation we can get different cropping image result
     * we must prevent huge output image sizes max value must not be bigger, than initial picture
     */
    private int defineOutputX() {
        // Portrait 720x1280 gives a ratio of 56.25, which is below 63, so X = 720 / 63 * 100 =
        // 1142 and Y is 720. Landscape 1280x720 gives 177.8, so X is the height, 720.
        return screenRatio * 100 >= CARD_HEIGHT_PROPORTION ? displayHeight : (int) (displayWidth / (float) CARD_HEIGHT_PROPORTION * 100);
    }

    private int defineOutputY() {
        // In the landscape branch integer math gives 720 * 63 / 100 = 453. Both branches keep X:Y
        // near 100:63.
        return screenRatio * 100 >= CARD_HEIGHT_PROPORTION ? (displayHeight * CARD_HEIGHT_PROPORTION / 100) : displayWidth;
    }

    public void setSelectedPhoto() {
        // Decodes tempFile at full size. The bitmap is shown at once, but the card gets its path
        // only when onCompressedSuccessfully runs for the FRONT or BACK tag.
        Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
        SaveBitmapTask saveTask;
        if (isCameraRequestFrontPicture) {
            saveTask = new SaveBitmapTask.Builder(bitmap)
                    .setTag(ImageSelector.Type.FRONT.toString())
                    .compressionListener(this).build();
            imageManager.save(saveTask);
            frontImageSelector.setBitmap(bitmap);
        } else {
            saveTask = new SaveBitmapTask.Builder(bitmap)
                    .setTag(ImageSelector.Type.BACK.toString())
                    .compressionListener(this).build();
            imageManager.save(saveTask);
            backImageSelector.setBitmap(bitmap);
        }

        // The dialog stays up until onCompressedSuccessfully or onCompressionFailed dismisses it.
        showProgressDialog(getString(R.string.progress_saving));
    }

    /**
     * Copies the picked content URI into tempFile, so the cropper works on a file path. On any
     * exception both streams are closed, a toast is shown and the crop is not started.
     */
    public void prepareGalleryPhotoToCrop(Intent data) {
        if (data != null) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                fileOutputStream = new FileOutputStream(tempFile);

                StreamHelper.copyStream(inputStream, fileOutputStream);
                fileOutputStream.close();
                inputStream.close();

                startCropImage();
            } catch (Exception e) {
                StreamHelper.closeStream(fileOutputStream);
                StreamHelper.closeStream(inputStream);
                showToast(ToastHelper.ToastType.ERROR, R.string.error_cannon_create_temp_file);
            }
        } else {
            showToast(ToastHelper.ToastType.ERROR, R.string.message_error_processing_selected_photo);
        }

    }

    public void takePictureFromCamera() {
        Crashlytics.log("taking picture from camera");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // The camera writes to tempFile when external storage is mounted, and otherwise to the
            // internal content provider's URI. ActivityNotFoundException means no app handles the
            // capture intent.
            String state = Environment.getExternalStorageState();
            Uri outputFileUri = null;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                outputFileUri = Uri.fromFile(tempFile);
            } else {
                outputFileUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intent.putExtra("return-data", true);
            getMainActivity().startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

        } catch (ActivityNotFoundException e) {
            showToast(ToastHelper.ToastType.ERROR, R.string.error_taking_photo);
        }
    }

    public void takePictureFromGallery() {
        Crashlytics.log("taking picture from gallery");
        // The picked item's URI comes back in the result data, which prepareGalleryPhotoToCrop
        // reads.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        getMainActivity().startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    private void createBarcodeRequest() {
        Crashlytics.log("create barcode request");
        // Option one opens manual entry and option two starts a scan.
        SelectOptionDialog dialog = SelectOptionDialog.createInstance(R.string.lbl_generate_barcode_dialog_title,
                                                                    R.string.lbl_generate_barcode_manually,
                                                                    R.string.lbl_generate_barcode_scan);

        dialog.setOptionDialogListener(new SelectOptionDialog.OptionDialogListener() {

            @Override
            public void optionTwoSelected() {
                initBarcodeScan();
            }

            @Override
            public void optionOneSelected() {
                createBarcodeManually();
            }
        });

        dialog.show(getFragmentManager(), SelectOptionDialog.class.getSimpleName());
    }

    private void createBarcodeManually(){
        ManualBarcodeGeneratorDialog dialog = new ManualBarcodeGeneratorDialog();
        // The dialog is handed this fragment so it can report back to it.
        dialog.setCreateCardFragment(this);
        dialog.show(getFragmentManager(), ManualBarcodeGeneratorDialog.class.getSimpleName());
    }

    private void generateBarCode(BarcodeFormat format, String contents) {
        // An anonymous listener is used rather than this, so rendering does not re-enter this
        // fragment's onBarcodeCreated, which itself calls generateBarCode. Only the first barcode
        // is used, and an empty list shows an error.
        BarcodeHelper.generateBarcode(format, contents, getResources().getDisplayMetrics(), new BarcodeHelper.BarcodeListener() {
            @Override
            public void onBarcodeCreated(List<Barcode> barcodes) {
                if (barcodes.size() > 0) {
                   setCreatedBitmap(barcodes.get(0));
                } else {
                    Toast.makeText(getActivity(), R.string.error_unsupported_barcode_format, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setCreatedBitmap(final Barcode barcode) {
        Activity activity = getActivity();
        // A null activity means the fragment is detached, and the barcode is dropped. Otherwise
        // the work runs on the UI thread because it touches views.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SaveBitmapTask saveTask = new SaveBitmapTask.Builder(barcode.getBitmap())
                            .setTag(ImageSelector.Type.BARCODE.toString())
                            .compressionListener(CreateCardFragment.this).build();
                    imageManager.save(saveTask);
                    barcodeSelector.setContent(barcode.getBitmap(), barcode.getData());
                    // Records the data shown, which onEditCompleted later copies into the card.
                    barcodeValue = barcode.getData();

                    showProgressDialog(getString(R.string.progress_saving));
                }
            });
        }
    }


    @Override
    public void onCompressedSuccessfully(String fullPath, String tag) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The tag of each save task routes the stored path to its field. Only FRONT, BACK and
        // BARCODE tags are created here, and any other tag throws.
        if (tag.equals(ImageSelector.Type.FRONT.toString())) {
            card.setFrontPicture(fullPath);
        } else if (tag.equals(ImageSelector.Type.BACK.toString())) {
            card.setBackPicture(fullPath);
        } else if (tag.equals(ImageSelector.Type.BARCODE.toString())) {
            card.setBarcodePicture(fullPath);
        } else {
            throw new IllegalStateException("There was no save task with tag - " + tag);
        }
    }

    @Override
    public void onCompressionFailed(String tag) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The card keeps its previous path for that slot, even though the selector may already
        // show the new bitmap.
        showToast(ToastHelper.ToastType.ERROR, R.string.error_saving_picture_on_disk);
    }

    public void onBarcodeScanned(IntentResult scanningResult) {
        // The scanner's format name is mapped to a BarcodeFormat, and null means unsupported. The
        // image is rebuilt from the scanned contents.
        String barcodeFormat = scanningResult.getFormatName();
        BarcodeFormat format = BarcodeHelper.defineBarcodeFormat(barcodeFormat);
        if (format != null) {
            generateBarCode(format, scanningResult.getContents());
        } else {
            showToast(ToastHelper.ToastType.ERROR, R.string.error_unsupported_barcode_format);
        }
    }

    @Override
    public void onBarcodeCreated(List<Barcode> barcodes) {
        // Expects a non-empty list, since get(0) throws on an empty one. The barcode is
        // re-rendered from its format and data.
        Barcode barcode = barcodes.get(0);
        generateBarCode(barcode.getFormat(), barcode.getData());
    }

    @Override
    public void onLoadImageRequest(ImageSelector.Type type) {
        // Front and back set the side flag and then open the source dialog. Barcode opens the
        // barcode dialog.
        if (type == ImageSelector.Type.FRONT) {
            isCameraRequestFrontPicture = true;
            pickPhoto();
        } else if (type == ImageSelector.Type.BACK) {
            isCameraRequestFrontPicture = false;
            pickPhoto();
        } else if (type == ImageSelector.Type.BARCODE) {
            createBarcodeRequest();
        }
    }

    @Override
    public void onImageDeleted(ImageSelector.Type type) {
        if (type == ImageSelector.Type.FRONT) {
            card.setFrontPicture(null);
        } else if (type == ImageSelector.Type.BACK) {
            card.setBackPicture(null);
        } else if (type == ImageSelector.Type.BARCODE) {
            barcodeValue = null;
            card.setBarcodePicture(null);
        }
    }

    public void onEditCancelled() {
        // Does nothing in create mode, where the unsaved card is simply dropped.
        if (!isFragmentInCreateMode) {
            // onEditCompleted writes the form into the card before checking it, so every field
            // goes back to its value from before the edit.
            card.copyValues(cardBeforeUpdate);
        }
    }

    private void showProgressDialog(String message) {
        // One dialog is created lazily and reused for each save.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
