/*
 * Runs an instalment card sale as a series of panels inside one layout: a tenure grid with
 * per-bank rate rows, a BIN list, then one of two paths. On start, InitTask loads the intent
 * extras on the main thread, connects the reader and requests tenures. Each server reply arrives
 * in a listener class that dismisses the shared processingDialog and moves to the next panel. When
 * deviceReady is set, a token is requested, the card is read, and its first six digits must match
 * the chosen BIN before the online sale is sent and an approved receipt summary is shown;
 * otherwise a terms summary leads to a screen that generates a token and hands it back to the
 * caller. Every exit goes through startExitTask, whose WaitTask delays finish() unless a
 * connection callback cancels it early.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomProgressSDKAnimView;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.BrandEMIDataModel;
import com.mivanor.wisepad.sdk.data.BrandEmiDataStore;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.EmiTenureDao;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.ValueStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.request2.EmiBankListRequest;
import com.mivanor.wisepad.sdk.manager.request2.EmiBankTenureListRequest;
import com.mivanor.wisepad.sdk.manager.request2.EmiTokenRequest;
import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;
import com.mivanor.wisepad.sdk.view.CardBrands;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Relies on the inherited card-sale base for deviceController, cardData, deviceName, title,
 * autoConnect, promptOnSwipe, the connection and transaction state getters and the reader
 * callbacks overridden below. Panels are switched only by toggling visibility, so every panel's
 * views exist from setContentView on, but several fields are bound lazily by the method that shows
 * their panel.
 */
public class MSEMICardSaleActivity extends CardSaleActivity {
    /**
     * The four PIN dots and the other swipe-panel views declared without a value stay null until
     * showSwipeScreen binds them, so the PIN helpers below only work once that panel has been
     * shown.
     */
    ImageView pinDot1;
    ImageView pinDot2;
    ImageView pinDot3;
    ImageView pinDot4;
    LinearLayout tokenNextLayout;
    Button generateTokenButton;
    RelativeLayout tokenFinalLayout;
    RelativeLayout tokenLayout;
    private RelativeLayout tenureLayout;
    private RelativeLayout binLayout;
    private LinearLayout tokenScreenLayout;
    private RelativeLayout swipeLayout;
    private RelativeLayout cardDetailsLayout;
    private LinearLayout amexPinEntryLayout;
    private RelativeLayout emiTermsLayout;
    public ImageView bluetoothStatusImage;
    public ImageView hostStatusImage;
    public Animation blinkAnimation;
    LinearLayout tokenNumberContentLayout;
    /**
     * One progress dialog shared by every server request. Each request method replaces it after
     * sending, and each response listener dismisses it and sets it back to null, so at most one is
     * tracked at a time.
     */
    private ProcessingDialog processingDialog = null;
    /**
     * saleAmount and baseAmount are both filled from the same "amount" extra in InitTask.
     * saleAmount goes to the online sale with commas stripped; baseAmount drives the on-screen
     * amounts, the tenure, BIN and token requests and the amount sent to the reader.
     */
    public String saleAmount = "";
    public String baseAmount = "";
    public String mobileNumber = "";
    public String receipt = "";
    public String mailId = "";
    public String notes = "";
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public String extra5 = "";
    public String extra6 = "";
    public String extra7 = "";
    public String extra8 = "";
    public String extra9 = "";
    public String extra10 = "";
    public String latitude = "";
    public String longitude = "";
    /**
     * Heading text for the top bar, taken from the "title" extra with "emi sale" as the default
     * when that extra is absent.
     */
    public String screenTitle = "";
    public TextView headingText = null;
    ImageButton swipeButton = null;
    public String saleReference = "";
    public boolean isProduction = false;
    private boolean signatureRequired = false;
    LinearLayout pinLayout = null;
    LinearLayout swipeOrInsertLayout = null;
    TextView enterPinText = null;
    TextView swipeProgressText = null;
    ImageView enterPinImage = null;
    LinearLayout saleDetailsLayout = null;
    TextView cardHolderNameText = null;
    TextView cardNumberText = null;
    TextView expiryDateText = null;
    TextView amountText = null;
    /**
     * Number of asterisks currently shown while the PIN is typed; showStatus increments it per
     * asterisk callback and resets it on a zero or unreadable position, and showErrorMessage and
     * PIN results reset it too.
     */
    int pinDigitCount = 0;
    private CustomProgressSDKAnimView progressView = null;
    /**
     * The exit delay task currently running. startExitTask replaces it, and onConnectionChanged
     * cancels it so the activity finishes as soon as the reader reports it has dropped the link.
     */
    public WaitTask waitT = null;
    /**
     * Chooses the path after a BIN is confirmed: true sends a token request and reads the card,
     * false shows the terms summary and the token-only screen. It is set true for two device types
     * on confirm or by a CONNECTED callback, and false by a NO_PAIRED callback or by Bluetooth
     * being off.
     */
    private boolean deviceReady = false;
    /**
     * Tells WaitTask which way to finish once its delay ends or it is cancelled; reset to NO_TASK
     * after it acts.
     */
    public ExitReason pendingAction = ExitReason.NO_TASK;
    /**
     * Set by the first startExitTask call and cleared nowhere in this class, so later exit
     * requests and onStop are ignored once an exit has begun.
     */
    public boolean exitInProgress = false;
    /**
     * While true, cancel and back need two presses within two seconds to stop the sale.
     * onWaitingForCard sets it and every connection-state change in onConnectionChanged clears it.
     */
    public boolean cardProcessing = false;
    boolean pinBypassed = false;
    /**
     * Shared by onCancelPressed and onKeyDown, so a top-bar cancel followed by a back key counts
     * as the double press.
     */
    private long lastBackPressTime = 0L;
    TextView totalAmountText = null;
    TextView statusText = null;
    LinearLayout cancelLayout = null;
    /**
     * BIN chosen from the grid; processCardDetails rejects any card whose first six digits differ
     * from it, and it is sent with both token requests.
     */
    public String selectedBin = "";
    /**
     * Amount as typed in the extra, reformatted with two decimals when it parses, e.g. "1500"
     * becomes "1500.00"; used for the large amount labels.
     */
    String displayAmount = "";
    public String selectedTenure = "";
    /**
     * Empty means no usable bank is chosen: the tenure screen's next button is enabled only when a
     * bank row gives a non-empty code. Cleared when the tenure list first loads.
     */
    public String bankEmiCode = "";
    public String selectedBankName = "";
    public String emiRate = "";
    /**
     * Approved or declined response from the online sale, set in OnlineSaleListener and read by
     * showEmiSummary(true) and its next button.
     */
    public CardSaleResponseData saleResponse = null;
    /**
     * tenureList holds the tenures read from EmiTenureDao; bankEmiList holds the bank offers for
     * the selected tenure, and bank row IDs map back into it by position.
     */
    private ArrayList<BrandEMIDataModel> tenureList = null;
    private ArrayList<BrandEMIDataModel> bankEmiList = null;
    private GridView tenureGrid = null;
    private TenureAdapter tenureAdapter = null;
    private LinearLayout tenureDetailsLayout = null;
    private LinearLayout bankImagesLayout = null;
    private LinearLayout bankRatesLayout = null;
    /**
     * Last highlighted rate row and image row, kept so the next tap can restore their normal look;
     * null means nothing is highlighted yet.
     */
    private View selectedRateRow = null;
    private View selectedImageRow = null;
    private TextView baseAmountText = null;
    private ImageButton nextButton = null;
    /**
     * Tenure drawn with the blue border by TenureAdapter. It starts at 0, which matches the first
     * tenure that TenureResponseListener selects on load.
     */
    private int selectedTenurePosition = 0;
    public String emiAmount = "";
    public String payableAmount = "";
    public String bankImageUrl = "";
    /**
     * binList keeps the full server list; filteredBinList is what the grid shows after the search
     * filter, so grid positions always index filteredBinList, not binList.
     */
    private ArrayList<BrandEMIDataModel> binList = new ArrayList<>();
    public ArrayList<BrandEMIDataModel> filteredBinList = new ArrayList<>();
    private BinListAdapter binAdapter = null;
    private GridView binGrid = null;
    private TextView binBaseAmountText = null;
    private ImageView selectedBankImage = null;
    private ImageButton binNextButton = null;
    private EditText binSearchEdit = null;
    /**
     * Row drawn with the active radio image. It starts at 0, so the first row looks selected
     * before any tap; filterBins sets it to -1 so that no row does.
     */
    private int selectedBinPosition = 0;
    /**
     * Token from either DeviceTokenListener or GenerateTokenListener. It is sent with the online
     * sale and returned to the caller on the token-only path.
     */
    public String tokenNumber = "";
    TextView tokenAmountText = null;
    TextView tokenNoteText = null;
    TextView tokenNumberText = null;
    TextView finalTokenNumberText = null;

    /**
     * Builds the views before InitTask runs, because InitTask's onPostExecute writes to
     * headingText and baseAmountText and then starts the tenure request whose reply fills the
     * tenure grid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ms_emi_creditsale_view);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        initViews();
        // Starts with no exit pending, so connection callbacks before any exit request do not
        // cancel a wait task.
        pendingAction = ExitReason.NO_TASK;
        // InitTask does nothing in the background; its real work runs in onPostExecute on the main
        // thread after onCreate returns, so baseAmount is still empty while initViews and
        // initTenureView run.
        InitTask initTask = new InitTask();
        initTask.execute();
    }

    private void initViews() {
        String amount = "";
        TextView heading = findViewById(R.id.topbar_LBL_heading);
        heading.setText("emi sale");

        // A missing "amount" extra becomes an empty string, which then fails the parse below and
        // leaves displayAmount empty.
        if (getIntent().getStringExtra("amount") == null) {
            amount = "";
        } else {
            amount = getIntent().getStringExtra("amount");
        }
        signatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
        displayAmount = "" + amount;
        // Formats to two decimals when the amount parses, e.g. "1500" gives "1500.00" and "99.5"
        // gives "99.50"; any value that does not parse is shown exactly as it arrived.
        try {
            double db1 = Double.parseDouble(displayAmount);
            displayAmount = String.format("%.2f", db1);
        } catch (Exception e) {
            displayAmount = "" + amount;
        }

        RelativeLayout topBar = findViewById(R.id.top_bar_REL_content);
        topBar.setBackgroundColor(getResources().getColor(R.color.topbar_sdk_background));
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.ms_alpha_anim);
        totalAmountText = findViewById(R.id.creditsale_totalamountview_LBL_totalamount);
        // Long amounts get a smaller font: "1500.00" has seven characters and is drawn at 40sp,
        // while "999.00" has six and is drawn at 60sp.
        if (displayAmount.length() >= 7) {
            totalAmountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        } else {
            totalAmountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        }
        totalAmountText.setText(displayAmount);
        bluetoothStatusImage = findViewById(R.id.topbar_IMG_position1);
        hostStatusImage = findViewById(R.id.topbar_IMG_position2);
        // The Bluetooth icon stays hidden until onConnectionChanged decides, by device type,
        // whether to show it.
        bluetoothStatusImage.setVisibility(View.GONE);
        hostStatusImage.setVisibility(View.VISIBLE);
        cancelLayout = findViewById(R.id.topbar_LNR_topbar_cancel);
        cancelLayout.setVisibility(View.VISIBLE);
        // The top-bar cancel uses the same double-press rule as the back key while a card is being
        // processed.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelPressed();
            }
        });
        statusText = findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
        swipeButton = findViewById(R.id.creditsale_swiperview_BTN_swipe);

        // Lets the user restart the card check by hand; the button is disabled while the reader is
        // connected and re-enabled by setDisconnectedUi.
        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatusMessage(getString(R.string.connecting));
                startCheckCard();
            }
        });
        tenureLayout = findViewById(R.id.creditsale_RLT_tenurelayout);
        binLayout = findViewById(R.id.creditsale_RLT_binlayout);
        swipeLayout = findViewById(R.id.creditsale_RLT_swipelayout);
        cardDetailsLayout = findViewById(R.id.creditsale_RLT_carddetails);
        amexPinEntryLayout = findViewById(R.id.creditsale_RLT_amexpinentry);
        tokenScreenLayout = findViewById(R.id.creditsale_RLT_token);
        emiTermsLayout = findViewById(R.id.creditsale_RLT_emitermsconditions);

        setStatusMessage(getString(R.string.connecting));
        // The tenure panel is the first panel shown; its grid stays empty until
        // TenureResponseListener fills it.
        initTenureView();
    }

    /**
     * statusText is rebound in showSwipeScreen to the same view ID, so messages always land in the
     * swipe panel's progress label.
     */
    public void setStatusMessage(String message) {
        statusText.setText(message);
    }

    /**
     * Shows only the tenure panel and wires the grid and next button. It runs from initViews and
     * again from the BIN error dialog, which is how a failed BIN list sends the user back here.
     */
    private void initTenureView() {
        tenureLayout.setVisibility(View.VISIBLE);
        binLayout.setVisibility(View.GONE);
        cardDetailsLayout.setVisibility(View.GONE);
        amexPinEntryLayout.setVisibility(View.GONE);
        emiTermsLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        tenureGrid = findViewById(R.id.brand_emi_GV_tenure);
        tenureDetailsLayout = findViewById(R.id.brand_emi_LIN_tenure_details);
        bankImagesLayout = findViewById(R.id.brandemi_LNR_bank_images);
        bankRatesLayout = findViewById(R.id.brandemi_LNR_bank_rates);
        baseAmountText = findViewById(R.id.brandemi_TXT_base_amount);
        // On the first call baseAmount is still empty; InitTask rewrites this label once the
        // extras are loaded.
        baseAmountText.setText("base amount inr " + SdkUtils.formatAmount(baseAmount));
        nextButton = findViewById(R.id.brand_BTN_next);
        // Stays disabled until a bank row with a non-empty bank code is tapped in the rows built
        // by showDevicePicker.
        nextButton.setEnabled(false);
        tenureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the bank offers for the tapped tenure in EmiTenureDao; when there are
                // none, a "no data found" dialog appears and the earlier selection is kept.
                EmiTenureDao dao = new EmiTenureDao(MSEMICardSaleActivity.this);
                ArrayList<BrandEMIDataModel> emiList = dao.getEmisByTenure(tenureList.get(position).getTenure());
                if (emiList.size() > 0) {
                    selectedTenurePosition = position;
                    bankEmiList = emiList;
                    // A new tenure invalidates the bank choice, so next is disabled again and the
                    // rate rows are rebuilt for the new bankEmiList before the user picks a bank.
                    nextButton.setEnabled(false);
                    selectedTenure = tenureList.get(position).getTenure();
                    tenureAdapter.notifyDataSetChanged();
                    showDevicePicker();
                } else {
                    SdkUtils.showInfoDialog(MSEMICardSaleActivity.this, "", "no data found");
                }
            }
        });
        // Confirms the tenure and bank and moves to the BIN panel, which fetches its list on every
        // showing.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBinSelection();
            }
        });
    }

    /**
     * Sends the base amount with commas stripped, e.g. "1,500.00" becomes "1500.00", and then
     * shows the progress dialog that TenureResponseListener dismisses. A thrown exception shows an
     * info dialog with SdkUtils' message for its error code instead.
     */
    private void fetchTenures() {
        try {
            EmiBankTenureListRequest request = new EmiBankTenureListRequest(this, new TenureResponseListener());
            request.requestBankListWithTenure(SdkUtils.removeChar(baseAmount, ','));
            processingDialog = null;
            processingDialog = new ProcessingDialog(this, "emi");
            processingDialog.show();
        } catch (Exception e) {
            SdkUtils.showInfoDialog(this, "", SdkUtils.getErrorMessage(this, 20004));
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds two parallel columns for bankEmiList: bank images and bank rates. Each column gets
     * a title row at child 0 and one row per offer at child i + 1, so a child index is always one
     * more than its list index.
     */
    public void showDevicePicker() {
        bankImagesLayout.removeAllViews();
        bankRatesLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.ms_brandemi_banks_image_title_row, null);
        bankImagesLayout.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View v1 = inflater.inflate(R.layout.ms_brandemi_banks_rates_title_row, null);
        bankRatesLayout.addView(v1, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DisplayImageOptions options = null;
        ImageLoader imageLoader = null;

        imageLoader = ImageLoader.getInstance();
        // The image loader is initialised on every call, with placeholder images for loading,
        // empty URIs and failures, and with memory and disk caching.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ms_ic_empty)
                .showImageForEmptyUri(R.drawable.ms_ic_empty)
                .showImageOnFail(R.drawable.ms_ic_empty);

        options = builder.cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // One pass adds the image row and the rate row for each offer at the same child index in
        // both columns, keeping them aligned for highlighting.
        for (int i = 0; i < bankEmiList.size(); i++) {
            final BrandEMIDataModel dataModel = bankEmiList.get(i);
            LinearLayout bankImageRow = (LinearLayout) inflater.inflate(R.layout.ms_brandemi_banks_image_row, null);
            // Encodes the list position in the view ID: offer i gets ID 400 + i + 1. The click
            // handler subtracts 400 to get the child index, e.g. i = 2 gives ID 403 and index 3,
            // which is offer 2 in bankEmiList and child 3 in both columns.
            bankImageRow.setId(400 + i + 1);
            ImageView bankImage = bankImageRow.findViewById(R.id.brand_emi_TXT_title_imag);
            // The image is loaded only when the offer has a non-empty file name; otherwise the row
            // keeps its layout image.
            if (dataModel.getItem_file_name() != null && dataModel.getItem_file_name().length() > 0) {
                if (imageLoader != null)
                    imageLoader.displayImage(dataModel.getItem_file_name(), bankImage, options);
            }
            bankImagesLayout.addView(bankImageRow, i + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout rateLIL = (LinearLayout) inflater.inflate(R.layout.ms_brandemi_banks_rates_row, null);

            TextView emiAmountText = rateLIL.findViewById(R.id.brand_emi_TXT_title_emi_amt);
            TextView bankInTrestRate = rateLIL.findViewById(R.id.brand_emi_TXT_title_bank_interest_rate);
            TextView cashBackRate = rateLIL.findViewById(R.id.brand_emi_TXT_title_cashback_rate);
            TextView cashBackAmt = rateLIL.findViewById(R.id.brand_emi_TXT_title_cashback_amt);
            TextView payableAmountText = rateLIL.findViewById(R.id.brand_emi_TXT_title_payable_amount);
            // Every rate cell is formatted through SdkUtils.formatCurrency, and a percent sign is
            // appended to the two rate columns.
            emiAmountText.setText(SdkUtils.formatCurrency(dataModel.getEmI_Amt()));
            bankInTrestRate.setText(SdkUtils.formatCurrency(dataModel.getEmI_Rate()) + "%");
            cashBackRate.setText(SdkUtils.formatCurrency(dataModel.getCash_Back_Rate()) + "%");
            cashBackAmt.setText(SdkUtils.formatCurrency(dataModel.getCash_Back_Amt()));
            payableAmountText.setText(SdkUtils.formatCurrency(dataModel.getPayable_amt()));
            // Only the image row listens for taps; the matching rate row is highlighted as a side
            // effect of the same tap.
            bankImageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    int index = bankImageRow.getId() - 400;
                    BrandEMIDataModel dm = bankEmiList.get(index - 1);
                    // An offer whose minimum exceeds the base amount ends the activity with
                    // RESULT_CANCELED and a message. For example, minimum "5000" and base "3,000"
                    // give 3000 < 5000, so the sale stops. Either value failing to parse throws.
                    double minAmount = Double.parseDouble(dm.getMinAmount());
                    double amt = Double.parseDouble(SdkUtils.removeChar(baseAmount, ','));
                    if (amt < minAmount) {
                        String returnMessage = "emi amount should not less than " + SdkUtils.formatCurrency("" + dm.getMinAmount());
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("status", false);
                        returnIntent.putExtra("statusMessage", returnMessage);
                        returnIntent.putExtra("errMsg", returnMessage);
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
                    } else {
                        // Copies the chosen offer into the fields used later by the BIN screen,
                        // the token requests and the summary text.
                        bankImageUrl = dm.getItem_file_name();
                        bankEmiCode = dm.getBank_EMI_Code();
                        emiAmount = dm.getEmI_Amt();
                        payableAmount = dm.getPayable_amt();
                        bankImageUrl = dm.getItem_file_name();
                        bankEmiCode = dm.getBank_EMI_Code();
                        selectedBankName = dm.getBank_Name();
                        emiRate = dm.getEmI_Rate();
                        emiAmount = dm.getEmI_Amt();
                        payableAmount = dm.getPayable_amt();
                        // Next is enabled only when the offer carries a bank code, because the BIN
                        // request and both token requests send that code.
                        if (bankEmiCode.length() > 0) {
                            nextButton.setEnabled(true);
                        } else {
                            nextButton.setEnabled(false);
                        }
                    }
                    // Restores the previous image row's white background, then gives the tapped
                    // one the blue border, using the index derived from the view ID.
                    if (selectedImageRow != null) {
                        selectedImageRow.findViewById(R.id.brand_emi_REL_image).setBackground(getResources().getDrawable(R.drawable.ms_round_rect_layout_bg_white));
                    }
                    View v = bankImagesLayout.getChildAt(index);
                    v.findViewById(R.id.brand_emi_REL_image).setBackground(getResources().getDrawable(R.drawable.ms_round_rect_layout_bg_white_border_blue));
                    selectedImageRow = v;
                    // Rate text of the previously selected row goes back to light grey, and the
                    // tapped offer's row turns dark grey below.
                    if (selectedRateRow != null) {
                        ((TextView) selectedRateRow.findViewById(R.id.brand_emi_TXT_title_emi_amt)).setTextColor(getResources().getColor(R.color.light_grey));
                        ((TextView) selectedRateRow.findViewById(R.id.brand_emi_TXT_title_bank_interest_rate)).setTextColor(getResources().getColor(R.color.light_grey));
                        ((TextView) selectedRateRow.findViewById(R.id.brand_emi_TXT_title_cashback_rate)).setTextColor(getResources().getColor(R.color.light_grey));
                        ((TextView) selectedRateRow.findViewById(R.id.brand_emi_TXT_title_cashback_amt)).setTextColor(getResources().getColor(R.color.light_grey));
                        ((TextView) selectedRateRow.findViewById(R.id.brand_emi_TXT_title_payable_amount)).setTextColor(getResources().getColor(R.color.light_grey));
                    }
                    v = bankRatesLayout.getChildAt(index);
                    ((TextView) v.findViewById(R.id.brand_emi_TXT_title_emi_amt)).setTextColor(getResources().getColor(R.color.dark_grey));
                    ((TextView) v.findViewById(R.id.brand_emi_TXT_title_bank_interest_rate)).setTextColor(getResources().getColor(R.color.dark_grey));
                    ((TextView) v.findViewById(R.id.brand_emi_TXT_title_cashback_rate)).setTextColor(getResources().getColor(R.color.dark_grey));
                    ((TextView) v.findViewById(R.id.brand_emi_TXT_title_cashback_amt)).setTextColor(getResources().getColor(R.color.dark_grey));
                    ((TextView) v.findViewById(R.id.brand_emi_TXT_title_payable_amount)).setTextColor(getResources().getColor(R.color.dark_grey));
                    selectedRateRow = v;
                }
            });
            // Added at i + 1 to sit beside the image row of the same offer.
            bankRatesLayout.addView(rateLIL, i + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Shows only the BIN panel, displays the chosen bank's image and base amount, and wires
     * search, selection and confirm before asking the server for the bank's BINs.
     */
    private void showBinSelection() {
        tenureLayout.setVisibility(View.GONE);
        binLayout.setVisibility(View.VISIBLE);
        cardDetailsLayout.setVisibility(View.GONE);
        amexPinEntryLayout.setVisibility(View.GONE);
        emiTermsLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        DisplayImageOptions options = null;
        ImageLoader imageLoader = null;
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ms_ic_empty)
                .showImageForEmptyUri(R.drawable.ms_ic_empty)
                .showImageOnFail(R.drawable.ms_ic_empty);
        options = builder.cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        binGrid = findViewById(R.id.brand_emi_GV_binlist);
        binBaseAmountText = findViewById(R.id.brand_emi_TXT_base_amt);
        binBaseAmountText.setText("base amount inr " + SdkUtils.formatAmount(baseAmount));
        selectedBankImage = findViewById(R.id.brand_emi_IMG_selected_bank);
        imageLoader.displayImage(bankImageUrl, selectedBankImage, options);
        binNextButton = findViewById(R.id.brand_emi_BTN_NXt);
        binNextButton.setEnabled(false);
        // Each edit re-filters the BIN grid by substring; edits made before the BIN list arrives
        // are ignored because binAdapter is still null.
        binSearchEdit = findViewById(R.id.brand_emi_ET_Search);
        binSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String searchCaseType = binSearchEdit.getText().toString();
                if (binAdapter != null) {
                    binAdapter.filterBins(true, searchCaseType);
                }
            }
        });
        // Positions index filteredBinList, so the chosen BIN stays correct while a filter is
        // applied.
        binGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedBin = filteredBinList.get(position).getBinNo();
                selectedBinPosition = position;
                binNextButton.setEnabled(true);
                binAdapter.notifyDataSetChanged();
            }
        });
        binNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing happens until a BIN has been tapped.
                if (selectedBin.length() == 0) {
                    return;
                }

                // Two device types count as ready at once. For any other type only the Bluetooth
                // check runs, and it can only clear the flag, so readiness then depends on an
                // earlier CONNECTED callback.
                if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
                    deviceReady = true;
                } else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
                    deviceReady = true;
                } else {
                    checkBluetoothEnabled();
                }
                // Ready leads to a token request followed by a card read. Otherwise the soft
                // keyboard is hidden and the terms summary opens in token-only mode.
                if (deviceReady) {
                    requestDeviceToken();
                } else {
                    // getCurrentFocus can return null when no view has focus; the empty catch
                    // absorbs the resulting exception so the flow still reaches the summary.
                    try {
                        Context context = MSEMICardSaleActivity.this;
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    } catch (Exception e) {

                    }
                    showEmiSummary(false);
                }
            }
        });
        // The BIN list is requested every time this panel opens; BinListResponseListener fills the
        // grid.
        fetchBins();
    }

    /**
     * Asks for the BINs of the chosen bank code and shows the progress dialog that
     * BinListResponseListener dismisses; a thrown exception shows an info dialog instead.
     */
    private void fetchBins() {
        try {
            EmiBankListRequest list = new EmiBankListRequest(this, new BinListResponseListener());
            list.requestBankList(bankEmiCode);
            processingDialog = null;
            processingDialog = new ProcessingDialog(this, "brand emi");
            processingDialog.show();
        } catch (Exception e) {
            SdkUtils.showInfoDialog(this, "", SdkUtils.getErrorMessage(this, 20004));
            e.printStackTrace();
        }
    }

    private void requestDeviceToken() {
        try {
            // the amount is sent as a 12 digit string without separators
            String tenure = selectedTenure;
            // Locale.US keeps a dot as the decimal mark before it is removed. Example: "1,500"
            // becomes "1500", then "1500.00", then "150000", then "000000150000". A value already
            // longer than 12 digits gets no padding, because len is then negative.
            String amount = String.format(Locale.US, "%.2f", Double.parseDouble(SdkUtils.removeChar(baseAmount, ',')));
            amount = SdkUtils.removeChar(amount, '.');
            int len = 12 - amount.length();
            for (int i = 0; i < len; i++) {
                amount = "0" + amount;
            }
            EmiTokenRequest tokenRequest = new EmiTokenRequest(this, new DeviceTokenListener());
            // The reply goes to DeviceTokenListener, which stores the token and opens the swipe
            // panel.
            tokenRequest.requestEmiToken(amount, "00", bankEmiCode, selectedBin, tenure);
            processingDialog = null;
            processingDialog = new ProcessingDialog(this, "");
            processingDialog.show();
        } catch (Exception e) {
            final Dialog customDialog1 = SdkUtils.createDialog(this, "", SdkUtils.getErrorMessage(this, 20004), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
            RelativeLayout okLayout1 = customDialog1.findViewById(R.id.customdlg_sdk_RLT_yes);
            okLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog1.dismiss();
                }
            });
            customDialog1.show();
        }
    }

    /**
     * Only ever lowers deviceReady: a device without a Bluetooth adapter returns with the flag
     * unchanged, a disabled adapter clears it, and any exception is logged.
     */
    public void checkBluetoothEnabled() {
        try {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt == null) {
                return;
            }
            if (!bt.isEnabled()) {
                deviceReady = false;
            }
        } catch (Exception e) {
            ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
        }
    }

    /**
     * Shows only the swipe panel and binds the swipe and PIN views. If the reader finished reading
     * before this panel was visible, the card is processed here instead of in onCardAccepted.
     */
    private void showSwipeScreen() {
        tenureLayout.setVisibility(View.GONE);
        binLayout.setVisibility(View.GONE);
        cardDetailsLayout.setVisibility(View.GONE);
        amexPinEntryLayout.setVisibility(View.GONE);
        emiTermsLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        pinLayout = findViewById(R.id.creditsale_swiperview_layout_pin);
        swipeOrInsertLayout = findViewById(R.id.creditsale_swiperview_layout_swipeorinsert);
        enterPinText = findViewById(R.id.creditsale_swiperview_TXT_enterpin);
        swipeProgressText = findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
        enterPinImage = findViewById(R.id.creditsale_swiperview_IMG_enterpin);
        pinDot1 = findViewById(R.id.creditsale_swiperview_IMG_amex_pin1);
        pinDot2 = findViewById(R.id.creditsale_swiperview_IMG_amex_pin2);
        pinDot3 = findViewById(R.id.creditsale_swiperview_IMG_amex_pin3);
        pinDot4 = findViewById(R.id.creditsale_swiperview_IMG_amex_pin4);
        statusText = findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
        saleDetailsLayout = findViewById(R.id.creditsale_amountview_LNR_saledetails);
        swipeButton = findViewById(R.id.creditsale_swiperview_BTN_swipe);

        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatusMessage(getString(R.string.connecting));
                startCheckCard();
            }
        });
        // When not connected, the current state is passed to handleConnection to update the status
        // and start device selection if needed.
        WisePadConnection state = getConnectionState();
        if (state != WisePadConnection.WisePadConnection_CONNECTED) {
            WisePadConnection cs = getConnectionState();
            handleConnection(cs);
        } else {
            // An online-process state means a card was already accepted, so the BIN check and the
            // sale start at once. Otherwise the swipe button is disabled while the reader waits
            // for the card.
            WisePadTransactionState state1 = getTransactionState();
            if (state1 == WisePadTransactionState.WisePadTransactionState_ICC_Online_Process
                    || state1 == WisePadTransactionState.WisePadTransactionState_MAG_Online_Process) {
                processCardDetails();
            } else {
                swipeButton.setEnabled(false);
                swipeButton.setBackgroundResource(R.drawable.ms_button_next_inactive);
            }
        }
        // autoConnect is set true by InitTask before connectDevice, so this panel normally opens
        // with the connecting message.
        if (autoConnect) {
            setStatusMessage(getString(R.string.connecting));
        }
        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatusMessage(getString(R.string.connecting));
                startCheckCard();
            }
        });
    }

    /**
     * Acts only in an online-process state and only while the swipe panel is visible;
     * showSwipeScreen handles the case where the card arrives before the panel is shown.
     */
    @Override
    public void onCardAccepted() {
        WisePadTransactionState state = getTransactionState();
        if (state == WisePadTransactionState.WisePadTransactionState_ICC_Online_Process
                || state == WisePadTransactionState.WisePadTransactionState_MAG_Online_Process) {
            if (swipeLayout.getVisibility() == View.VISIBLE) {
                processCardDetails();
            }
        }
    }

    /**
     * Saves the connected reader's name in the default SharedPreferences, then lets the sale
     * continue only for a card from the chosen BIN.
     */
    public void processCardDetails() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putString("mswipeLastConnectedDeviceClassName", deviceName).commit();

        // Compares the first six card digits with selectedBin. For example, card
        // "4111111111111111" gives "411111", which matches BIN "411111" and leads to
        // showCardDetails. A mismatch shows a dialog, and a number shorter than six digits skips
        // the dialog.
        if (cardData.getCreditCardNo().length() >= 6) {
            String cardBin = cardData.getCreditCardNo().substring(0, 6);
            if (!selectedBin.equalsIgnoreCase(cardBin)) {
                final Dialog customDialog1 = SdkUtils.createDialog(this, "", "invalid card", SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
                RelativeLayout okLayout1 = customDialog1.findViewById(R.id.customdlg_sdk_RLT_yes);
                okLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog1.dismiss();
                        // Chip cards cancel the reader's online process, while swiped cards
                        // restart the card check; the BIN panel is then shown again so another BIN
                        // or card can be tried.
                        if (cardData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                            cancelOnlineProcess();
                        } else {
                            startCardCheck();
                        }
                        cardDetailsLayout.setVisibility(View.GONE);
                        amexPinEntryLayout.setVisibility(View.GONE);
                        emiTermsLayout.setVisibility(View.GONE);
                        swipeLayout.setVisibility(View.GONE);
                        binLayout.setVisibility(View.VISIBLE);
                    }
                });
                customDialog1.show();

            } else {
                showCardDetails();
            }
        } else {
            // With fewer than six digits there is nothing to compare, so the card is dropped the
            // same way but the current panel stays open.
            if (cardData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                cancelOnlineProcess();
            } else {
                startCardCheck();
            }

        }
    }

    /**
     * Shows the card panel with a brand icon, the amount and a masked card summary, then starts
     * the online sale.
     */
    private void showCardDetails() {
        cardDetailsLayout.setVisibility(View.VISIBLE);
        amexPinEntryLayout.setVisibility(View.GONE);
        emiTermsLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        progressView = findViewById(R.id.creditsale_details_LNL_progress);
        amountText = findViewById(R.id.creditsale_details_LBL_swipe_amtmsg);
        cardHolderNameText = findViewById(R.id.creditsale_details_LBL_CardHolderName);
        cardNumberText = findViewById(R.id.creditsale_details_LBL_CardNo);
        expiryDateText = findViewById(R.id.creditsale_details_LBL_ExpiryDate);

        // The brand is detected from the full number and the first four digits; a brand with no
        // branch below leaves the layout's image unchanged.
        CardBrands.CardBrand cardBrand = SdkUtils.detectCardBrand(cardData.getCreditCardNo(), cardData.getFirst4Digits());

        if (cardBrand == CardBrands.CardBrand.EXPRESS) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_amex);
        } else if (cardBrand == CardBrands.CardBrand.VISA) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_visa);
        } else if (cardBrand == CardBrands.CardBrand.MASTER) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_mastercard);
        } else if (cardBrand == CardBrands.CardBrand.DINERS) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_diners_club);
        } else if (cardBrand == CardBrands.CardBrand.DISCOVER) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_discover);
        } else if (cardBrand == CardBrands.CardBrand.JCB) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_jcb);
        } else if (cardBrand == CardBrands.CardBrand.MAESTRO) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_maestro);
        } else if (cardBrand == CardBrands.CardBrand.RUPAY) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_rupay);
        } else if (cardBrand == CardBrands.CardBrand.UNKNOWN) {
            ImageView imageK = findViewById(R.id.creditsale_details_IMG_card);
            imageK.setImageResource(R.drawable.ms_unknown_card);
        }
        // Same font rule as the top amount: seven or more characters use 40sp, shorter ones 60sp.
        if (displayAmount.length() >= 7) {
            amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        } else {
            amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        }
        amountText.setText(displayAmount);

        // The expiry is always shown as "xx/xx" and the number as its last four digits after four
        // asterisks, for both swiped and chip cards.
        if (cardData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_CARD) {
            cardData.getExpiryDate();
            cardHolderNameText.setText(cardData.getCardHolderName().toLowerCase());
            expiryDateText.setText("xx/xx");
            cardNumberText.setText(("**** " + cardData.getLast4Digits()));
        } else {
            cardHolderNameText.setText((cardData.getCardHolderName().toLowerCase()));
            expiryDateText.setText("xx/xx");
            cardNumberText.setText(("**** " + cardData.getLast4Digits()));
        }

        // A 100 ms delay lets the card panel draw before onPinEntered starts the online sale; no
        // PIN step is awaited on this path.
        final android.os.Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPinEntered();
            }
        }, 100);
    }

    /**
     * Fills the terms panel. With status true it renders the approved sale as a receipt, and next
     * returns RESULT_OK. With status false it shows only the offer terms, and next leads to the
     * token screen.
     */
    public void showEmiSummary(boolean status) {
        emiTermsLayout.setVisibility(View.VISIBLE);
        cardDetailsLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        amexPinEntryLayout.setVisibility(View.GONE);

        // payableAmount and emiAmount must parse as numbers; for example emiAmount "1250.5" is
        // shown as "1250.50" after the currency code.
        String bankInterestRate = "INTEREST RATE(P.A): " + emiRate + "%";
        String totalAmountWithInterstRate = "TOTAL PAYABLE AMT(Incl. Interest): " + SessionState.currencyCode + " " + String.format("%.2f", Double.parseDouble(payableAmount));
        String emiAmountWithoutInterestRate = "EMI AMT: " + SessionState.currencyCode + " " + String.format("%.2f", Double.parseDouble(emiAmount));

        TextView emiFianlAmount = findViewById(R.id.emi_details);
        if (status) {
            String TVR, TSI;
            boolean isIccCard = false;
            // Chip and swiped cards differ below in the expiry format, the card type suffix and
            // whether TVR/TSI are printed.
            if (saleResponse.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                isIccCard = true;
            }
            ReceiptData data = new ReceiptData();
            // Falls back to an empty ReceiptData when the response has none, so the field reads
            // below have an object to read from.
            if (saleResponse.getReceiptData() != null) {
                data = saleResponse.getReceiptData();
            }

            String tranAmt = saleResponse.getTrxAmount();

            String appCode = saleResponse.getAuthCode();
            String rrno = saleResponse.getRRNO();
            String trxDate = saleResponse.getDate();
            String cardExpDt = saleResponse.getExpiryDate();
            String emvExpDt = saleResponse.getEmvCardExpdate();
            saleResponse.getAppIdentifier();
            saleResponse.getApplicationName();
            String cardType = data.cardType;
            TVR = saleResponse.getTVR();
            String tvrTsi = "";
            // Missing TVR, TSI and chip expiry values become empty strings before they are
            // concatenated.
            if (TVR == null) {
                TVR = "";
            }
            TSI = saleResponse.getTSI();
            if (TSI == null) {
                TSI = "";
            }
            if (emvExpDt == null) {
                emvExpDt = "";
            }

            String standInStatus = "TXN ID: " + saleResponse.getStandId();
            StringBuilder cardDigits = new StringBuilder();
            String merchantName = "", cardIssuer = "", bankName = "", billNo = "", dt = "";
            if (data != null) {
                merchantName = data.merchantName + "\n" + Html.fromHtml(data.merchantAdd);
                cardIssuer = "CARD ISSUER: " + data.cardIssuer;
                bankName = data.bankName;
                billNo = ("EMI TXN ID: " + data.billNo);
                // The transaction date must contain a comma: the part before it is printed as the
                // date and the trimmed part after it as the time.
                String[] _tempsp = trxDate.split(",");
                dt = "Date: " + _tempsp[0] + "\nTime: " + _tempsp[1].trim() + "\nMID: " + data.mId + "\nTID: " + data.tId + "\nBatch No.: " + data.batchNo + "\nInvoice No.: " + data.refNo + "\nBill No.:" + data.billNo;
                // Builds the card digits from the first six and the tail of the masked number. For
                // example, first digits "411111" and number "411111XXXXXX1111" give "4111 11" plus
                // "XXXX1111"; whitespace is removed below, giving "411111XXXX1111".
                if (data.firstDigitsOfCard.length() >= 6) {
                    cardDigits.append(data.firstDigitsOfCard.substring(0, 4) + " " + data.firstDigitsOfCard.substring(4, 6));
                }
                if (data.cardNo.length() >= 8) {
                    cardDigits.append(data.cardNo.substring(8, data.cardNo.length()));
                }
            }
            String _cardType;
            String approvalCode;
            String cardNumber;
            String expiryDate;
            String amt;
            if (isIccCard) {
                String cardExpiryDate = emvExpDt.trim();

                // chip expiry dates arrive year first, shown month first
                if (cardExpiryDate.length() == 5) {
                    cardExpiryDate = cardExpiryDate.substring(3, 5) + "/" + cardExpiryDate.substring(0, 2);
                } else if (cardExpiryDate.length() == 4) {
                    cardExpiryDate = cardExpiryDate.substring(2, 4) + "/" + cardExpiryDate.substring(0, 2);
                }

                approvalCode = "APPR CD: " + appCode;
                cardNumber = "CARD NUM: " + cardDigits.toString().replaceAll("\\s", "");
                expiryDate = "EXP DT: " + cardExpiryDate;
                amt = "BASE AMT: " + SessionState.currencyCode + " " + tranAmt;
                _cardType = cardType + "-Chip";
                tvrTsi = "TVR: " + TVR + " TSI: " + TSI;
            } else {
                approvalCode = "APPR CD: " + appCode;
                cardNumber = "CARD NUM: " + cardDigits.toString().replaceAll("\\s", "");
                // Swiped expiry is split after two characters, e.g. "1227" becomes "12/27"; values
                // shorter than three characters are printed as they are.
                if (cardExpDt.length() >= 3) {
                    cardExpDt = cardExpDt.substring(0, 2) + "/" + cardExpDt.substring(2);
                }
                expiryDate = "EXP DT: " + cardExpDt;
                amt = "BASE AMT: " + SessionState.currencyCode + " " + tranAmt;
                _cardType = cardType + "-Swipe";
            }
            TextView bankNameView = findViewById(R.id.sponsorbankname);
            bankNameView.setText(bankName);
            TextView merchantDatView = findViewById(R.id.mearchant_details);
            merchantDatView.setText(merchantName.trim());
            TextView merchantDatOtherlView = findViewById(R.id.mearchant_other_details);
            merchantDatOtherlView.setText(dt);
            TextView cardDetailsView = findViewById(R.id.transaction_details);
            // Card line, expiry, type, TXN ID, approval code, RRNO and, for chip cards only,
            // TVR/TSI are joined with newlines into one label.
            cardDetailsView.setText(cardNumber + " " + (isIccCard ? "Chip" : "Swipe") + "\n" + expiryDate + "\nCARD TYPE: " + _cardType + "\n" + standInStatus
                    + "\n" + approvalCode + "\nRRNO: " + rrno + "\n" + tvrTsi);
            String EMI_TXT = "TENURE: " + selectedTenure + " Months";
            emiFianlAmount.setText(billNo + "\n" + EMI_TXT + "\n" + cardIssuer + "\n" + amt + "\n" + bankInterestRate + "\n" + emiAmountWithoutInterestRate + "\n" + totalAmountWithInterstRate);
            TextView finalTransactioDetails = findViewById(R.id.final_transction_details);
            String amount = "BASE AMT. :" + SessionState.currencyCode + " " + tranAmt;
            finalTransactioDetails.setText(amount + "\n" + totalAmountWithInterstRate);
        } else {
            // Before any sale there are no receipt details, so that section is hidden and only
            // base amount, rate, instalment and total payable are shown.
            LinearLayout warning = findViewById(R.id.emi_sale_details);
            warning.setVisibility(View.GONE);
            String finalScreenPart1 = "BASE AMT: " + SessionState.currencyCode + " " + SdkUtils.formatAmount(baseAmount);
            emiFianlAmount.setText(finalScreenPart1 + "\n" + bankInterestRate + "\n" + emiAmountWithoutInterestRate + "\n" + totalAmountWithInterstRate);
        }

        // Next stays disabled until the agreement box is checked.
        final ImageButton next = findViewById(R.id.emi_BTN_next);
        next.setEnabled(false);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An approved sale returns RESULT_OK with RRNo, AuthCode, TVR, TSI and the receipt
                // text, and adds the full response object only when signature was requested.
                // ONLINE_SUBMIT then finishes without replacing that result.
                if (status) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", true);
                    returnIntent.putExtra("statusMessage", "transaction approved");
                    returnIntent.putExtra("RRNo", saleResponse.getRRNO());
                    returnIntent.putExtra("AuthCode", saleResponse.getAuthCode());
                    returnIntent.putExtra("TVR", saleResponse.getTVR());
                    returnIntent.putExtra("TSI", saleResponse.getTSI());
                    returnIntent.putExtra("receiptDetail", saleResponse.getStrReceiptData());
                    if (signatureRequired) {
                        returnIntent.putExtra("cardSaleResponseData", saleResponse);
                    }
                    setResult(RESULT_OK, returnIntent);
                    startExitTask(ExitReason.ONLINE_SUBMIT);
                } else {
                    showTokenScreen();
                }
            }
        });
        // A CompoundButton keeps only one change listener, so the listener set below replaces this
        // empty one.
        CheckBox iAgee = findViewById(R.id.emi_CHK_i_agree);
        iAgee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });

        // Ties the next button's enabled state to the checkbox, both ways.
        iAgee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                next.setEnabled(isChecked);
            }
        });
    }

    /**
     * Shows the token panel: base amount, a generate button, and the next buttons that end the
     * activity with the token in the result.
     */
    public void showTokenScreen() {
        emiTermsLayout.setVisibility(View.GONE);
        cardDetailsLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        amexPinEntryLayout.setVisibility(View.GONE);
        tokenScreenLayout.setVisibility(View.VISIBLE);
        tokenAmountText = findViewById(R.id.bank_emi_TXT_amount);
        // The base amount is normalised before display, e.g. "1,500" becomes "1500.00" and is then
        // passed through SdkUtils.formatAmount; generateToken later reads this label back as its
        // amount.
        tokenAmountText.setText(SdkUtils.formatAmount(String.format("%.2f", Double.parseDouble(SdkUtils.removeChar(baseAmount, ',')))));
        tokenNumberContentLayout = findViewById(R.id.bank_emi_LNR_tokennumbercontent);
        tokenNextLayout = findViewById(R.id.bank_emi_LNR_next);
        nextButton = findViewById(R.id.bank_emi_BTN_next);
        tokenNoteText = findViewById(R.id.bank_emi_TXT_note);
        tokenNumberText = findViewById(R.id.bank_emi_LBL_tokennumber);
        finalTokenNumberText = findViewById(R.id.bank_emi_LBL_finalscreen_tokennumber);
        tokenLayout = findViewById(R.id.bank_emi_LNR);
        tokenFinalLayout = findViewById(R.id.bank_emi_final_layout);
        tokenLayout.setVisibility(View.VISIBLE);
        tokenFinalLayout.setVisibility(View.GONE);
        generateTokenButton = findViewById(R.id.bank_emi_BTN_generatetoken);

        generateTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateToken();
            }
        });
        // Added after the amount text is set, so it reacts only to later changes: seven or more
        // characters use the smaller font dimension.
        tokenAmountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (tokenAmountText.getText().toString().length() > 0) {
                    if (tokenAmountText.getText().toString().length() >= 7) {
                        tokenAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_RLH15));
                    } else {
                        tokenAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_RLH20));
                    }
                }
            }
        });

        // Both next buttons return RESULT_CANCELED with status false, a message that names the
        // token and the token itself; STOP_BLUETOOTH_TOKEN then finishes without overwriting that
        // result.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "enter the token number " + tokenNumber + " in your wisepad G2/G2+ to complete the emi sale transaction";
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", message);
                returnIntent.putExtra("tokenNumber", tokenNumber);
                setResult(RESULT_CANCELED, returnIntent);
                startExitTask(ExitReason.STOP_BLUETOOTH_TOKEN);
            }
        });

        ImageButton finalNexts2 = findViewById(R.id.bank_emi_BTN_final_next);
        finalNexts2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "enter the token number " + tokenNumber + " in your wisepad G2/G2+ to complete the emi sale transaction";
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", message);
                returnIntent.putExtra("tokenNumber", tokenNumber);
                setResult(RESULT_CANCELED, returnIntent);
                startExitTask(ExitReason.STOP_BLUETOOTH_TOKEN);
            }
        });
    }

    /**
     * Builds the request amount from the displayed label. For example, "1,500.00" loses its comma
     * and dot to become "150000", which is padded to "000000150000". The reply goes to
     * GenerateTokenListener.
     */
    private void generateToken() {
        try {
            // the amount is sent as a 12 digit string without separators
            String amount = tokenAmountText.getText().toString().trim();
            String tenure = selectedTenure;
            amount = SdkUtils.removeChar(amount, ',');
            amount = SdkUtils.removeChar(amount, '.');
            int len = 12 - amount.length();
            for (int i = 0; i < len; i++) {
                amount = "0" + amount;
            }
            EmiTokenRequest tokenRequest = new EmiTokenRequest(this, new GenerateTokenListener());
            tokenRequest.requestEmiToken(amount, "00", bankEmiCode, selectedBin, tenure);
            processingDialog = null;
            processingDialog = new ProcessingDialog(this, "");
            processingDialog.show();
        } catch (Exception e) {
            SdkUtils.showInfoDialog(this, "", SdkUtils.getErrorMessage(this, 20004));
            e.printStackTrace();
        }
    }

    /**
     * Turns a connection state into a status message. CONNECTED disables the swipe button and
     * DIS_CONNECTED re-enables it; multiple paired devices start device selection, and no paired
     * device opens a dialog that ends the sale.
     */
    public void handleConnection(WisePadConnection connectionState) {
        if (connectionState == WisePadConnection.WisePadConnection_CONNECTED) {
            setConnectedUi();
            setStatusMessage(getString(R.string.device_connected));
        } else if (connectionState == WisePadConnection.WisePadConnection_CONNECTING) {
            setStatusMessage(getString(R.string.connecting_device));
        } else if (connectionState == WisePadConnection.WisePadConnection_DEVICE_DETECTED) {
            setStatusMessage(getString(R.string.device_detected));
        } else if (connectionState == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) {
            setStatusMessage(getString(R.string.device_not_found));
        } else if (connectionState == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
            setDisconnectedUi();
            setStatusMessage(getString(R.string.device_disconnected));
        } else if (connectionState == WisePadConnection.WisePadConnection_FAIL_TO_START_BT) {
            setStatusMessage(getString(R.string.fail_to_start_bluetooth_v2));
        } else if (connectionState == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED) {
            setStatusMessage(getString(R.string.creditsaleswiperfragment_enable_bluetooth));
        } else if (connectionState == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND) {
            startDeviceSelection();
        } else if (connectionState == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
            showNoPairedDevicesDialog();
        }
    }

    /**
     * Lists the paired devices in a DeviceListTask, which is defined outside this class.
     */
    public void startDeviceSelection() {
        DeviceListTask t = new DeviceListTask();
        t.execute(new String[0]);
    }

    /**
     * The only button ends the sale through a STOP_BLUETOOTH exit, which returns RESULT_CANCELED
     * with "transaction cancelled".
     */
    public void showNoPairedDevicesDialog() {
        Dialog dialog = SdkUtils.createCustomDialog(this, title, getResources().getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getString(R.string.ok), "");
        Button b = dialog.findViewById(R.id.customdlg_BTN_yes);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExitTask(ExitReason.STOP_BLUETOOTH);
            }
        });
        dialog.show();
    }

    /**
     * While connected the reader drives the flow, so the swipe button is disabled and only the
     * status label stays visible. Each view is null-checked because some are bound only in
     * showSwipeScreen.
     */
    private void setConnectedUi() {
        if (swipeButton != null) {
            swipeButton.setEnabled(false);
            swipeButton.setBackgroundResource(R.drawable.ms_button_next_inactive);
        }
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
        }
        if (swipeOrInsertLayout != null) {
            swipeOrInsertLayout.setVisibility(View.GONE);
        }
        if (pinLayout != null) {
            pinLayout.setVisibility(View.GONE);
        }
    }

    /**
     * After a disconnect or a reader reset the swipe button is re-enabled so the user can restart
     * the card check by hand.
     */
    private void setDisconnectedUi() {
        if (swipeButton != null) {
            swipeButton.setEnabled(true);
            swipeButton.setBackgroundResource(R.drawable.ms_button_next_active);
        }
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
        }
        if (swipeOrInsertLayout != null) {
            swipeOrInsertLayout.setVisibility(View.GONE);
        }
        if (pinLayout != null) {
            pinLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving the screen without an exit already under way starts a STOP_BLUETOOTH exit, so the
     * caller gets RESULT_CANCELED once the wait ends.
     */
    @Override
    protected void onStop() {
        if (!exitInProgress) {
            startExitTask(ExitReason.STOP_BLUETOOTH);
            super.onStop();
        } else {
            super.onStop();
        }
    }

    /**
     * Starts the progress animation and sends the online sale through the shared controller built
     * from the stored gateway and network settings. The mobile number gets a "+91" prefix, and the
     * token, tenure and bank code come from the earlier screens; the reply goes to
     * OnlineSaleListener.
     */
    @Override
    public void onPinEntered() {
        progressView.start2();
        MSWisepadController controller = MSWisepadController.getSharedMSWisepadController(this, PreferenceStore.getGatewayEnvironment(), PreferenceStore.getNetworkSource(), null);
        controller.processEMITokenSaleOnline(PreferenceStore.getReferenceId(), PreferenceStore.getSessionToken(), removeChar(saleAmount, ','), "0.00", "+91" + mobileNumber, receipt, mailId, notes, false, false, saleReference, selectedTenure, bankEmiCode, extra1, extra2, extra3, extra4, extra5, extra6, extra7, extra8, extra9, extra10, tokenNumber, latitude, longitude, new OnlineSaleListener());
    }

    /**
     * Copies every character except c, e.g. "1,50,000" with ',' gives "150000"; an empty string
     * gives an empty string, and a null string throws.
     */
    public String removeChar(String s, char c) {
        String r = "";

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c)
                r += s.charAt(i);
        }

        return r;
    }

    /**
     * Asks the inherited base to run a CHECKCARD action on the reader.
     */
    public void startCheckCard() {
        performAction(PendingAction.CHECKCARD);
    }

    /**
     * While a card is being processed, a second press within 2000 ms exits. For example, presses
     * at t and t + 1500 exit; a press at t + 2500 only shows the hint again and restarts the
     * window. When no card is being processed, one press exits.
     */
    public void onCancelPressed() {

        if (getCardProcessing()) {
            // a second press within two seconds stops the transaction
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                startExitTask(ExitReason.STOP_BLUETOOTH);
            } else {
                Toast.makeText(this, getResources().getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        } else {
            startExitTask(ExitReason.STOP_BLUETOOTH);
        }
    }

    /**
     * Updates the top-bar icons, clears cardProcessing for every listed state and, in the drop
     * states, cancels a pending exit's wait so the activity finishes at once. The Bluetooth icon
     * is shown only for one device type.
     */
    @Override
    public void onConnectionChanged(WisePadConnection connectionState) {

        if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPAD) {
            bluetoothStatusImage.setVisibility(View.VISIBLE);
        } else {
            bluetoothStatusImage.setVisibility(View.GONE);
        }
        if (connectionState == WisePadConnection.WisePadConnection_CONNECTING) {
            bluetoothStatusImage.startAnimation(blinkAnimation);
            bluetoothStatusImage.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
            hostStatusImage.setAnimation(null);
            hostStatusImage.setImageResource(R.drawable.ms_topbar_img_host_inactive);
            setCardProcessing(false);
        } else if (connectionState == WisePadConnection.WisePadConnection_NOT_CONNECTED) {
            // A link that is not connected ends the wait early only for back-button and
            // online-submit exits.
            if (pendingAction == ExitReason.BACK_BUTTON || pendingAction == ExitReason.ONLINE_SUBMIT) {
                if (waitT != null && waitT.getStatus() != AsyncTask.Status.FINISHED) {
                    waitT.cancel(true);
                }
            }
            setCardProcessing(false);
        } else if (connectionState == WisePadConnection.WisePadConnection_CONNECTED) {
            // A connected reader marks the device ready, so confirming a BIN afterwards takes the
            // token-and-card path.
            deviceReady = true;

            bluetoothStatusImage.setAnimation(null);
            bluetoothStatusImage.setImageResource(R.drawable.ms_topbar_img_bluetooth_active);
            hostStatusImage.setAnimation(null);
            hostStatusImage.setImageResource(R.drawable.ms_topbar_img_host_active);
            setCardProcessing(false);
        } else if (connectionState == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) {
            if (pendingAction == ExitReason.BACK_BUTTON || pendingAction == ExitReason.ONLINE_SUBMIT) {
                if (waitT != null && waitT.getStatus() != AsyncTask.Status.FINISHED) {
                    waitT.cancel(true);
                }
            }
            bluetoothStatusImage.setAnimation(null);

            bluetoothStatusImage.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
            setCardProcessing(false);
        } else if (connectionState == WisePadConnection.WisePadConnection_DIS_CONNECTED) {

            // A disconnect also cuts short a STOP_BLUETOOTH wait, besides back-button and
            // online-submit exits.
            if (pendingAction == ExitReason.BACK_BUTTON || pendingAction == ExitReason.ONLINE_SUBMIT || pendingAction == ExitReason.STOP_BLUETOOTH) {
                if (waitT != null && waitT.getStatus() != AsyncTask.Status.FINISHED) {
                    waitT.cancel(true);
                }
            }
            bluetoothStatusImage.setAnimation(null);
            bluetoothStatusImage.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
            setCardProcessing(false);
        } else if (connectionState == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {

            // No paired reader means the on-device path cannot run, so the next BIN confirmation
            // uses the token-only path.
            deviceReady = false;
            if (pendingAction == ExitReason.BACK_BUTTON || pendingAction == ExitReason.ONLINE_SUBMIT || pendingAction == ExitReason.STOP_BLUETOOTH) {
                if (waitT != null && waitT.getStatus() != AsyncTask.Status.FINISHED) {
                    waitT.cancel(true);
                }
            }
            bluetoothStatusImage.setAnimation(null);
            bluetoothStatusImage.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
            setCardProcessing(false);
        }
    }

    /**
     * Routes reader status text by transaction state. Waiting for a card shows either the swipe,
     * insert or tap prompt or a plain message; PIN states drive the dots and the pin pad; asterisk
     * updates count the typed digits; other states show the text as plain status.
     */
    @Override
    public void showStatus(String statusMessage) {
        WisePadTransactionState state = getTransactionState();

        if (state == WisePadTransactionState.WisePadTransactionState_WaitingForCard) {

            // Wait and processing messages fall to the plain-status branch, an enter-PIN message
            // is ignored here, and anything else opens the swipe or insert prompt.
            if (!statusMessage.equalsIgnoreCase(getString(R.string.wait)) && !statusMessage
                    .equalsIgnoreCase(getString(R.string.processing))) {
                if (statusMessage.equalsIgnoreCase(getString(R.string.enter_pin))) {
                    return;
                } else {
                    pinBypassed = false;
                    setStatusMessage(statusMessage);
                    statusText.setVisibility(View.GONE);
                    swipeOrInsertLayout.setVisibility(View.VISIBLE);
                    MSWisepadDeviceControllerResponseListener.CheckCardProcess checkCardProcess = deviceController.getCheckCardProcess();

                    // The tap row is visible only when the reader accepts swipe, insert or tap;
                    // otherwise it is hidden.
                    if (checkCardProcess == MSWisepadDeviceControllerResponseListener.CheckCardProcess.CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT_OR_TAP) {
                        LinearLayout l = findViewById(R.id.creditsale_swiperview_LIN_tap);
                        l.setVisibility(View.VISIBLE);
                        View v = findViewById(R.id.creditsale_swiperview_VI_tap);
                        v.setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout l = findViewById(R.id.creditsale_swiperview_LIN_tap);
                        l.setVisibility(View.GONE);
                        View v = findViewById(R.id.creditsale_swiperview_VI_tap);
                        v.setVisibility(View.GONE);
                    }
                    swipeButton.setEnabled(false);
                    swipeButton.setBackgroundResource(R.drawable.ms_button_next_inactive);
                }
            } else {
                statusText.setVisibility(View.VISIBLE);
                swipeOrInsertLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.GONE);
                setStatusMessage(statusMessage);
            }
        } else {
            WisePadTransactionState ts = getTransactionState();
            // A PIN request shows the PIN layout, resets the dots unless the message is the bypass
            // text, and opens the pin pad.
            if (ts == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request) {
                pinBypassed = false;
                pinLayout.setVisibility(View.VISIBLE);
                swipeOrInsertLayout.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                if (statusMessage.equalsIgnoreCase(getString(R.string.bypass))) {
                    setStatusMessage(statusMessage);
                } else {
                    resetPinIndicators();
                }
                showPinPad();
            } else {
                // PIN results turn all four dots red with the message for a bypass, and otherwise
                // mark them active with the reader's message.
                if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results) {
                    swipeOrInsertLayout.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.VISIBLE);
                    pinBypassed = false;
                    pinDigitCount = 0;
                    if (statusMessage.equalsIgnoreCase(getString(R.string.bypass))) {
                        showPinBypassError(statusMessage);
                    } else {
                        showPinEntry(true, statusMessage);
                    }
                } else {
                    if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_ICC_SetAmount) {
                        statusText.setVisibility(View.VISIBLE);
                        swipeOrInsertLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        setStatusMessage(statusMessage);
                    } else if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_CheckCard) {
                        pinBypassed = false;
                        statusText.setVisibility(View.VISIBLE);
                        swipeOrInsertLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        setStatusMessage(statusMessage);
                    } else if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_CancelCheckCard) {
                        setDisconnectedUi();
                        setStatusMessage(statusMessage);
                    } else if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_Ready) {
                        setDisconnectedUi();
                        setStatusMessage(statusMessage);
                    } else if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Asterisk) {
                        // The message carries a position: zero or unreadable text resets the
                        // count, and any other value adds one. For example, updates "1", "2", "3"
                        // give a count of 3 and the label "* * *"; from seven updates on, the
                        // label stays at six asterisks.
                        statusText.setVisibility(View.VISIBLE);
                        int pos = 0;
                        try {
                            pos = Integer.parseInt(statusMessage);
                        } catch (Exception e) {
                        }
                        if (pos == 0) {
                            pinDigitCount = 0;
                        } else {
                            pinDigitCount++;
                        }

                        if (pinDigitCount == 0) {
                            setStatusMessage(getString(R.string.creditsale_swiperview_lable_enter_pin));
                        } else {
                            // one asterisk per entered digit, at most six, separated by spaces
                            int i;
                            String s = "";
                            String separator = "";
                            for (i = 1; i <= pinDigitCount && i <= 6; i++) {
                                s = s + separator + "*";
                                separator = " ";
                            }

                            setStatusMessage(s);
                        }
                    } else {
                        statusText.setVisibility(View.VISIBLE);
                        swipeOrInsertLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        setStatusMessage(statusMessage);
                    }
                }
            }
        }
    }

    /**
     * Any reader error resets the PIN count and re-enables the swipe button. A device-busy error
     * in the ready state is prefixed with the status label text.
     */
    @Override
    public void showErrorMessage(String errorMessage) {
        pinDigitCount = 0;
        setDisconnectedUi();
        WisePadTransactionState state = getTransactionState();

        if (state == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results) {
            pinBypassed = false;
            setStatusMessage(errorMessage);

        } else if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_Ready) {
            if (errorMessage.equalsIgnoreCase(getString(R.string.device_busy))) {
                setStatusMessage(getString(R.string.creditsaleswiperfragment_status) + ": " + errorMessage);
            } else {
                setStatusMessage(errorMessage);
            }
        } else {
            setStatusMessage(errorMessage);
        }
    }

    /**
     * True marks all four dots active and shows the message by the PIN icon; false hides the PIN
     * layout and shows the progress text instead.
     */
    private void showPinEntry(boolean visibility, String message) {
        if (visibility) {
            enterPinImage.setPressed(true);
            enterPinText.setText(message);
            pinDot1.setImageResource(R.drawable.ms_imagecircle_active);
            pinDot2.setImageResource(R.drawable.ms_imagecircle_active);
            pinDot3.setImageResource(R.drawable.ms_imagecircle_active);
            pinDot4.setImageResource(R.drawable.ms_imagecircle_active);
        } else {
            pinLayout.setVisibility(View.GONE);
            swipeProgressText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the PIN area to its idle look: icon not pressed, default prompt, all four dots
     * inactive.
     */
    private void resetPinIndicators() {
        enterPinImage.setPressed(false);
        enterPinText.setText(getString(R.string.creditsale_swiperview_lable_enter_pin));
        pinDot1.setImageResource(R.drawable.ms_imagecircle_inactive);
        pinDot2.setImageResource(R.drawable.ms_imagecircle_inactive);
        pinDot3.setImageResource(R.drawable.ms_imagecircle_inactive);
        pinDot4.setImageResource(R.drawable.ms_imagecircle_inactive);
    }

    /**
     * Turns all four dots red with the bypass message; this is the only place that sets
     * pinBypassed.
     */
    private void showPinBypassError(String message) {
        enterPinImage.setPressed(true);
        enterPinText.setText(message);
        pinDot1.setImageResource(R.drawable.ms_imagecircle_active_red);
        pinDot2.setImageResource(R.drawable.ms_imagecircle_active_red);
        pinDot3.setImageResource(R.drawable.ms_imagecircle_active_red);
        pinDot4.setImageResource(R.drawable.ms_imagecircle_active_red);
        pinBypassed = true;
    }

    /**
     * Sends the base amount to the reader as a goods transaction. The amount is passed exactly as
     * it came from the intent, and nothing is sent before the controller exists.
     */
    @Override
    public void onAmountRequested() {
        if (deviceController == null || baseAmount == null)
            return;
        deviceController.setAmount(baseAmount, MSWisepadDeviceControllerResponseListener.TransactionType.GOODS);
    }

    /**
     * From here the cancel and back keys need a double press until a connection change clears the
     * flag.
     */
    @Override
    public void onWaitingForCard() {
        setCardProcessing(true);
    }

    /**
     * Only the first call takes effect. Any earlier wait task is cancelled, and pendingAction is
     * set before the new task starts because both of its completion paths read it.
     */
    public void startExitTask(ExitReason action) {
        if (!exitInProgress) {
            if (waitT != null && waitT.getStatus() != AsyncTask.Status.FINISHED) {
                waitT.cancel(true);
            }
            pendingAction = action;
            waitT = new WaitTask();
            waitT.execute();
            exitInProgress = true;
        }
    }

    /**
     * Delays finish so the reader link can close; either the delay ends and onPostExecute runs, or
     * a connection callback cancels the task and onCancelled runs. AsyncTask runs only one of the
     * two, and both apply the same exit for pendingAction.
     */
    class WaitTask extends AsyncTask<Void, Void, Void> {
        protected Void runWaitLoop(Void... params) {
            // Four ticks of 500 ms give 2 s for most exits, two ticks give 1 s for STOP_BLUETOOTH,
            // and none when no paired reader exists. Each tick checks isCancelled; an interrupted
            // sleep is swallowed and the loop rechecks.
            int maxWait = 4;
            if (pendingAction == ExitReason.STOP_BLUETOOTH) {
                maxWait = 2;
            }
            if (getConnectionState() == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
                maxWait = 0;
            }
            int i = 0;
            while ((!isCancelled()) && (i < maxWait)) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                i++;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Back-button and stop exits return RESULT_CANCELED with "transaction cancelled" and
            // errNo 0; online-submit and token exits finish with the result already set. NO_TASK
            // and SHOW_SIGNATURE have no branch, so they finish nothing.
            if (pendingAction == ExitReason.BACK_BUTTON) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", "transaction cancelled");
                returnIntent.putExtra("errNo", 0);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            } else if (pendingAction == ExitReason.ONLINE_SUBMIT) {
                finish();
            } else if (pendingAction == ExitReason.STOP_BLUETOOTH) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", "transaction cancelled");
                returnIntent.putExtra("errNo", 0);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            } else if (pendingAction == ExitReason.STOP_BLUETOOTH_TOKEN) {
                finish();
            }
            pendingAction = ExitReason.NO_TASK;
        }

        protected void handleResult(Void result) {
            // Same mapping as onCancelled, used when the delay ends without a cancel.
            if (pendingAction == ExitReason.BACK_BUTTON) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", "transaction cancelled");
                returnIntent.putExtra("errNo", 0);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            } else if (pendingAction == ExitReason.ONLINE_SUBMIT) {
                finish();
            } else if (pendingAction == ExitReason.STOP_BLUETOOTH) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", "transaction cancelled");
                returnIntent.putExtra("errNo", 0);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            } else if (pendingAction == ExitReason.STOP_BLUETOOTH_TOKEN) {
                finish();
            }
            pendingAction = ExitReason.NO_TASK;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runWaitLoop(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }
    }

    /**
     * Tells WaitTask how to finish: whether to write a cancelled result or keep the one already
     * set.
     */
    public enum ExitReason {
        NO_TASK, STOP_BLUETOOTH, BACK_BUTTON, ONLINE_SUBMIT, SHOW_SIGNATURE, STOP_BLUETOOTH_TOKEN
    }

    /**
     * Handles the online sale reply. Approval marks the response as signature-based without PIN
     * and shows the receipt summary; a decline returns RESULT_CANCELED with the failure reason and
     * the FO39 tag as errNo. Replies of any other type are ignored.
     */
    class OnlineSaleListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore dataStore) {
            if (dataStore instanceof CardSaleResponseData) {
                saleResponse = (CardSaleResponseData) dataStore;
                if (saleResponse.getResponseStatus()) {
                    saleResponse.setPin(false);
                    saleResponse.setSignatureRequired(true);
                    saleResponse.getReceiptData().isPinVarifed = "false";
                    showEmiSummary(true);
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", false);
                    returnIntent.putExtra("statusMessage", saleResponse.getResponseFailureReason());
                    returnIntent.putExtra("errMsg", saleResponse.getResponseFailureReason());
                    returnIntent.putExtra("errNo", (saleResponse.getFO39Tag()));
                    setResult(RESULT_CANCELED, returnIntent);
                    startExitTask(ExitReason.ONLINE_SUBMIT);
                }
            }
        }
    }

    /**
     * Does no background work: its effect is to run loadIntentExtras on the main thread after
     * onCreate has finished.
     */
    class InitTask extends AsyncTask<Void, Void, Void> {
        protected Void runBackground(Void... params) {
            return null;
        }

        /**
         * Loads every extra, defaulting missing strings to "", then sends the amount to the
         * reader, connects and requests tenures. baseAmount must be set first because
         * onAmountRequested and fetchTenures both read it.
         */
        protected void loadIntentExtras(Void result) {
            super.onPostExecute(result);
            extra3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
            saleAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
            baseAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
            mobileNumber = getIntent().getStringExtra("mobileNumber") == null ? "" : getIntent().getStringExtra("mobileNumber");
            // The receipt value is read from the "reciept" extra key.
            receipt = getIntent().getStringExtra("reciept") == null ? "" : getIntent().getStringExtra("reciept");
            mailId = getIntent().getStringExtra("mailId") == null ? "" : getIntent().getStringExtra("mailId");
            notes = getIntent().getStringExtra("notes") == null ? "" : getIntent().getStringExtra("notes");
            extra1 = getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1");
            extra2 = getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2");
            extra3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
            extra4 = getIntent().getStringExtra("extra4") == null ? "" : getIntent().getStringExtra("extra4");
            extra5 = getIntent().getStringExtra("extra5") == null ? "" : getIntent().getStringExtra("extra5");
            extra6 = getIntent().getStringExtra("extra6") == null ? "" : getIntent().getStringExtra("extra6");
            extra7 = getIntent().getStringExtra("extra7") == null ? "" : getIntent().getStringExtra("extra7");
            extra8 = getIntent().getStringExtra("extra8") == null ? "" : getIntent().getStringExtra("extra8");
            extra9 = getIntent().getStringExtra("extra9") == null ? "" : getIntent().getStringExtra("extra9");
            extra10 = getIntent().getStringExtra("extra10") == null ? "" : getIntent().getStringExtra("extra10");
            latitude = getIntent().getStringExtra("latitude") == null ? "" : getIntent().getStringExtra("latitude");
            longitude = getIntent().getStringExtra("longitude") == null ? "" : getIntent().getStringExtra("longitude");
            screenTitle = getIntent().getStringExtra("title") == null ? "emi sale" : getIntent().getStringExtra("title");
            isProduction = getIntent().getBooleanExtra("production", false);

            headingText = findViewById(R.id.topbar_LBL_heading);
            headingText.setText(screenTitle);

            onAmountRequested();
            // autoConnect and promptOnSwipe are set before connectDevice so the connection starts
            // with these settings.
            autoConnect = true;
            promptOnSwipe = false;
            // Refreshes the tenure panel's base amount, which was drawn empty in initTenureView.
            if (baseAmountText != null) {
                baseAmountText.setText("base amount inr " + SdkUtils.formatAmount(baseAmount));
            }
            connectDevice();
            fetchTenures();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            loadIntentExtras(result);
        }
    }

    /**
     * Handles the tenure reply: tenures are read back through EmiTenureDao rather than from the
     * response object, and the first one is selected with its bank rows built. A failed reply ends
     * the activity with RESULT_CANCELED and the reason.
     */
    class TenureResponseListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore dataStore) {
            if (processingDialog != null) {
                processingDialog.dismiss();
                processingDialog = null;
            }
            BrandEmiDataStore emiDataStore = (BrandEmiDataStore) dataStore;
            if (emiDataStore.getResponseStatus()) {
                tenureDetailsLayout.setVisibility(View.VISIBLE);
                EmiTenureDao dao = new EmiTenureDao(MSEMICardSaleActivity.this);
                tenureList = dao.getTenures();
                // An empty tenure list shows the details area but leaves the grid and bank rows
                // unfilled.
                if (tenureList.size() > 0) {
                    tenureAdapter = new TenureAdapter(MSEMICardSaleActivity.this, tenureList);
                    tenureGrid.setAdapter(tenureAdapter);
                    bankEmiList = dao.getEmisByTenure(tenureList.get(0).getTenure());
                    // Loading resets the bank choice and both highlight references, because the
                    // rows are rebuilt and the old views are gone.
                    bankEmiCode = "";
                    nextButton.setEnabled(false);
                    selectedRateRow = null;
                    selectedImageRow = null;
                    selectedTenure = tenureList.get(0).getTenure();
                    showDevicePicker();
                }
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", false);
                returnIntent.putExtra("statusMessage", emiDataStore.getResponseFailureReason());
                returnIntent.putExtra("errMsg", emiDataStore.getResponseFailureReason());
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        }
    }

    /**
     * The back key follows the same rules as the top-bar cancel and is always consumed, so the
     * default back handling never finishes the activity; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getCardProcessing()) {
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    startExitTask(ExitReason.STOP_BLUETOOTH);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                }
            } else {
                startExitTask(ExitReason.STOP_BLUETOOTH);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean getCardProcessing() {
        return cardProcessing;
    }

    public void setCardProcessing(boolean value) {
        cardProcessing = value;
    }

    /**
     * Opens the reader's pin pad in portrait orientation; nothing happens before the controller
     * exists.
     */
    public void showPinPad() {
        if (deviceController != null) {
            deviceController.showPinPad(MSWisepadDeviceController.Orientation.POTRAIT, this);
        }
    }

    /**
     * Handles the token requested before the card read. On success the token is stored in
     * tokenNumber and receipt and, after one second, the swipe panel opens and the card check
     * starts; on failure a dialog appears and the user stays on the BIN panel.
     */
    class DeviceTokenListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore dataStore) {
            if (processingDialog != null) {
                processingDialog.dismiss();
                processingDialog = null;
            }
            ValueStore tokenDataStore = (ValueStore) dataStore;
            if (tokenDataStore.getResponseStatus()) {
                Toast.makeText(MSEMICardSaleActivity.this, "token generated successfully\n" + tokenDataStore.getValue(), Toast.LENGTH_LONG).show();
                tokenNumber = tokenDataStore.getValue();
                receipt = tokenDataStore.getValue();
                final android.os.Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSwipeScreen();
                        startCheckCard();
                    }
                }, 1000);
            } else {
                final Dialog customDialog1 = SdkUtils.createDialog(MSEMICardSaleActivity.this, "", tokenDataStore.getResponseFailureReason(), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
                RelativeLayout okLayout1 = customDialog1.findViewById(R.id.customdlg_sdk_RLT_yes);
                okLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog1.dismiss();
                    }
                });
                customDialog1.show();
            }
        }
    }

    /**
     * Handles the token for the token-only path: it shows the token in both labels, reveals the
     * note and next area, and greys out and disables the generate button so only one token is
     * issued per showing. On failure the button stays enabled for another try.
     */
    class GenerateTokenListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore dataStore) {
            if (processingDialog != null) {
                processingDialog.dismiss();
                processingDialog = null;
            }
            ValueStore tokenDataStore = (ValueStore) dataStore;
            if (tokenDataStore.getResponseStatus()) {
                tokenNumber = tokenDataStore.getValue();
                tokenNumberText.setText(tokenDataStore.getValue());
                finalTokenNumberText.setText(tokenDataStore.getValue());
                tokenNumberContentLayout.setVisibility(View.VISIBLE);
                generateTokenButton.setBackgroundResource(R.drawable.ms_round_rect_layout_bg_grey);
                generateTokenButton.setEnabled(false);
                tokenNextLayout.setVisibility(View.VISIBLE);
                tokenNoteText.setVisibility(View.VISIBLE);
            } else {
                final Dialog customDialog1 = SdkUtils.createDialog(MSEMICardSaleActivity.this, "", tokenDataStore.getResponseFailureReason(), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
                RelativeLayout okLayout1 = customDialog1.findViewById(R.id.customdlg_sdk_RLT_yes);
                okLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog1.dismiss();
                    }
                });
                customDialog1.show();
            }
        }
    }

    /**
     * Handles the BIN list. A non-empty list is appended to filteredBinList and bound through a
     * new adapter. A failure shows a dialog whose OK returns to the tenure panel through
     * initTenureView.
     */
    class BinListResponseListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore dataStore) {
            if (processingDialog != null) {
                processingDialog.dismiss();
                processingDialog = null;
            }
            BrandEmiDataStore emiDataStore = (BrandEmiDataStore) dataStore;
            if (emiDataStore.getResponseStatus()) {
                binList = emiDataStore.getBrandEmiList();
                if (binList.size() > 0) {
                    filteredBinList.addAll(binList);
                    binAdapter = new BinListAdapter(MSEMICardSaleActivity.this);
                    binGrid.setAdapter(binAdapter);
                }
            } else {
                final Dialog customDialog1 = SdkUtils.createDialog(MSEMICardSaleActivity.this, "", emiDataStore.getResponseFailureReason(), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
                RelativeLayout okLayout1 = customDialog1.findViewById(R.id.customdlg_sdk_RLT_yes);
                okLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog1.dismiss();
                        initTenureView();
                    }
                });
                customDialog1.show();
            }
        }
    }

    /**
     * Reads the activity's filteredBinList and selectedBinPosition directly. getItem returns null
     * and getItemId 0, so the click handler indexes filteredBinList itself.
     */
    public class BinListAdapter extends BaseAdapter {
        Context context;
        private String filterText;
        private boolean filterActive = false;

        public BinListAdapter(Context ctx) {
            this.context = ctx;
        }

        @Override
        public int getCount() {
            return filteredBinList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when given one and inflates a row only when none is passed.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.ms_brandemi_bin_details_row, null);
            }
            BrandEMIDataModel dataModel = filteredBinList.get(position);
            TextView tl = convertView.findViewById(R.id.brandbin_row_TXT_name);
            tl.setText(dataModel.getBinNo());
            ImageView tr = convertView.findViewById(R.id.brandbin_row_IMG_radio);
            if (selectedBinPosition == position) {
                tr.setBackgroundResource(R.drawable.ms_radio_button_active);
            } else {
                tr.setBackgroundResource(R.drawable.ms_radio_button_inactive);
            }

            return convertView;
        }

        /**
         * Lowercases the pattern, rebuilds the visible list and then clears the radio selection.
         */
        public void filterBins(boolean value, String pattern) {
            filterText = pattern.toLowerCase();
            applyBinFilter();
            selectedBinPosition = -1;
        }

        /**
         * Case-insensitive substring match on BIN numbers; for example, "4111" keeps "411111" and
         * "541112" but drops "520000". An empty pattern restores the full list.
         */
        private void applyBinFilter() {
            filteredBinList.clear();

            if (filterText.length() == 0) {
                filteredBinList.addAll(binList);
            } else {
                for (int i = 0; i < binList.size(); i++) {
                    BrandEMIDataModel value = binList.get(i);
                    if (value.getBinNo().toLowerCase().contains(filterText)) {
                        filteredBinList.add(value);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Draws the tenure grid from the list it was given, with the selected tenure bordered in blue
     * and the others grey; each label reads as the tenure followed by " months".
     */
    public class TenureAdapter extends BaseAdapter {
        Context context;
        ArrayList<BrandEMIDataModel> tenures;

        public TenureAdapter(Context ctx, ArrayList<BrandEMIDataModel> values) {
            this.tenures = values;
            this.context = ctx;
        }

        @Override
        public int getCount() {
            return tenures.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.ms_brandemi_tenure_details_row, null);
            }

            BrandEMIDataModel dm = tenures.get(position);
            RelativeLayout lableLayout = convertView.findViewById(R.id.barndemi_row_LIN_label);
            if (selectedTenurePosition == position) {
                lableLayout.setBackground(getResources().getDrawable(R.drawable.ms_round_rect_layout_bg_white_border_blue));
            } else {
                lableLayout.setBackground(getResources().getDrawable(R.drawable.ms_round_rect_layout_bg_grey));
            }
            TextView tl = convertView.findViewById(R.id.barndemi_row_TXT_name);
            tl.setText(dm.getTenure() + " months");
            return convertView;
        }
    }

}
