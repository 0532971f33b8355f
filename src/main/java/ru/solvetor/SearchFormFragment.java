/*
 * Builds and runs the product search form: a query field with autocomplete, a price range,
 * in-stock and free-shipping switches, a sort spinner and a voice-input button. Autocomplete runs
 * a background SuggestTask on each non-empty edit; it reads matching rows from the local search
 * history and, when there are few of them, also asks the server. Picking a suggestion copies its
 * saved filters back into the form. Pressing search, or the keyboard's search action, reads every
 * field and passes the values to the host activity through Callbacks. The host is bound in
 * onAttach and replaced by a no-op object in onDetach.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvetor.adapter.SuggestAdapter;
import ru.solvetor.model.Autocomplete;
import ru.solvetor.model.AutocompleteItem;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.util.HttpUtil;

public class SearchFormFragment extends Fragment {

    private final static String LOG_TAG = "SearchFormFragment";

    private ImageButton btnSearch;
    private ImageButton btnVoice;

    private AutoCompleteTextView queryEditText;
    private EditText priceFromEditText;
    private EditText priceToEditText;
    private Spinner  sortBy;

    private Switch inStockCheckBox;
    private Switch isFreeShippingCheckBox;

    // Voice recognition Intent constant.
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

    /**
     * Starts as the no-op object, so search() run before onAttach or after onDetach does nothing
     * rather than calling into a missing activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPressSearchButton(String query, float priceFrom, float priceTo, boolean inStock, boolean isFreeShipping, String sortBy) {
        }
    };

    /**
     * The host activity must implement this. onAttach rejects any activity that does not. Empty or
     * unparsable price fields arrive as 0, and sortBy is the entry of form_sort_values, not the
     * label shown.
     */
    public interface Callbacks {
        public void onPressSearchButton(String query, float priceFrom, float priceTo, boolean inStock, boolean isFreeShipping, String sortBy);
    }

    public SearchFormFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_form, container, false);

        // Buttons
        btnSearch     = (ImageButton) rootView.findViewById(R.id.btnSearch);
        btnVoice      = (ImageButton) rootView.findViewById(R.id.btn_voice);

        // Text elements
        queryEditText = (AutoCompleteTextView) rootView.findViewById(R.id.query);
        priceFromEditText = (EditText) rootView.findViewById(R.id.priceFrom);
        priceToEditText   = (EditText) rootView.findViewById(R.id.priceTo);
        inStockCheckBox = (Switch) rootView.findViewById(R.id.inStock);
        isFreeShippingCheckBox = (Switch) rootView.findViewById(R.id.isFreeShipping);
        sortBy = (Spinner) rootView.findViewById(R.id.sort_by);

        // The spinner shows the labels from form_sort. search() and the suggestion click handler
        // map positions through form_sort_values, so both arrays must hold the same entries in the
        // same order.
        ArrayAdapter<String> adapterSortBy = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.form_sort));
        adapterSortBy.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sortBy.setAdapter(adapterSortBy);

        // Set hint for price input fields according the currency settings
        try {
            // Reads the "currency" preference and falls back to "USD" when it is unset. A code not
            // matched below keeps the hint set in the layout. Any exception is swallowed and also
            // leaves the layout hints.
            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currency = prefManager.getString("currency", "USD");
            Log.v(LOG_TAG, "Currency: " + currency);
            if (currency.equals("USD")) {
                priceFromEditText.setHint(getString(R.string.hint_usd));
                priceToEditText.setHint(getString(R.string.hint_usd));
            } else if (currency.equals("EUR")) {
                priceFromEditText.setHint(getString(R.string.hint_euro));
                priceToEditText.setHint(getString(R.string.hint_euro));
            } else if (currency.equals("RUB")) {
                priceFromEditText.setHint(getString(R.string.hint_rub));
                priceToEditText.setHint(getString(R.string.hint_rub));
            } else if (currency.equals("UAH")) {
                priceFromEditText.setHint(getString(R.string.hint_uah));
                priceToEditText.setHint(getString(R.string.hint_uah));
            } else if (currency.equals("CNY")) {
                priceFromEditText.setHint(getString(R.string.hint_cny));
                priceToEditText.setHint(getString(R.string.hint_cny));
            } else if (currency.equals("GBP")) {
                priceFromEditText.setHint(getString(R.string.hint_gbp));
                priceToEditText.setHint(getString(R.string.hint_gbp));
            } else if (currency.equals("BYR")) {
                priceFromEditText.setHint(getString(R.string.hint_byr));
                priceToEditText.setHint(getString(R.string.hint_byr));
            } else if (currency.equals("KZT")) {
                priceFromEditText.setHint(getString(R.string.hint_kzt));
                priceToEditText.setHint(getString(R.string.hint_kzt));
            } else if (currency.equals("AUD")) {
                priceFromEditText.setHint(getString(R.string.hint_aud));
                priceToEditText.setHint(getString(R.string.hint_aud));
            } else if (currency.equals("MXN")) {
                priceFromEditText.setHint(getString(R.string.hint_mxn));
                priceToEditText.setHint(getString(R.string.hint_mxn));
            } else if (currency.equals("CAD")) {
                priceFromEditText.setHint(getString(R.string.hint_cad));
                priceToEditText.setHint(getString(R.string.hint_cad));
            } else if (currency.equals("MYR")) {
                priceFromEditText.setHint(getString(R.string.hint_myr));
                priceToEditText.setHint(getString(R.string.hint_myr));
            } else if (currency.equals("BRL")) {
                priceFromEditText.setHint(getString(R.string.hint_brl));
                priceToEditText.setHint(getString(R.string.hint_brl));
            }
        } catch (Exception e) {
        }

        // Search button
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        // Only the keyboard's search action runs a search and consumes the event. Other actions
        // return false, so the field handles them as usual.
        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }

                return false;
            }
        });

        // add auto complete
        initAutocomplete();

        // add functionality for change clear button image according to edit text contents
        initClearButton();

        // Check to see if a recognition activity is present
        PackageManager pm = getActivity().getPackageManager();
        // Wires the voice button only if at least one activity can handle the speech recognition
        // intent. Otherwise the button is disabled and removed from the layout.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            btnVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    // Create an intent for the speech recognizer
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    // Specify how many results you want to receive. The results will be
                    // sorted where the first result is the one with higher confidence.
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                    // Specify the voice model
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                    try {
                        // Launched from the fragment, so the result comes back to this fragment's
                        // onActivityResult with the same request code.
                        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
                        // Clears the old query so the recognized text replaces it rather than
                        // sitting beside it.
                        queryEditText.setText("");
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "btnVoice ActivityNotFoundException: " + e.getMessage());
                    }
                }
            });
        } else {
            btnVoice.setEnabled(false);
            btnVoice.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Sets up the clear icon on the right of the query field. A text watcher switches between the
     * active and disabled icons, and a touch on the icon empties the field.
     */
    private void initClearButton() {
        Drawable btnClearActived = getResources().getDrawable(R.drawable.ic_clear_search_api_holo_light);
        // setCompoundDrawables draws each drawable within its own bounds, so the bounds must be
        // set first. The touch handler also reads its hit width from these bounds.
        btnClearActived.setBounds(0, 0, btnClearActived.getMinimumWidth(), btnClearActived.getMinimumHeight());
        Drawable btnClearDisabled = getResources().getDrawable(R.drawable.ic_clear_search_api_disabled_holo_light);
        btnClearDisabled.setBounds(0, 0, btnClearDisabled.getMinimumWidth(), btnClearDisabled.getMinimumHeight());

        // The field is empty when the view is created, so it starts with the disabled icon.
        queryEditText.setCompoundDrawables(null, null, btnClearDisabled, null);

        queryEditText.setOnTouchListener(new View.OnTouchListener() {
            final int  DRAWABLE_LEFT   = 0;
            final int  DRAWABLE_TOP    = 1;
            final int  DRAWABLE_RIGHT  = 2;
            final int  DRAWABLE_BOTTOM = 3;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release within the icon's width of the view's right edge clears the text.
                    // With a view 720 px wide and a 48 px icon, any x in the view of 672 or more
                    // clears.
                    int leftEdgeOfRightDrawable = queryEditText.getWidth()
                            - queryEditText.getCompoundDrawables()[DRAWABLE_RIGHT]
                            .getBounds().width();
                    if (event.getX() >= leftEdgeOfRightDrawable) {
                        queryEditText.setText("");
                        return true;
                    }
                }
                // Other touches return false, so the field keeps its normal handling of focus,
                // cursor placement and selection.
                return false;
            }
        });

        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the active icon for any non-empty text and the disabled one when the text
                // becomes empty.
                if (s.length() > 0) {
                    queryEditText.setCompoundDrawables(null, null, btnClearActived, null);
                } else {
                    queryEditText.setCompoundDrawables(null, null, btnClearDisabled, null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Connects the query field to a SuggestAdapter and sets two things: how a chosen suggestion
     * fills the rest of the form, and how each edit starts a new suggestion lookup.
     */
    private void initAutocomplete() {
        // Created with null for its list. Each SuggestTask later hands its results over through
        // setSuggests.
        final SuggestAdapter suggestAdapter = new SuggestAdapter(getActivity(), R.layout.autocomplete_item, null);
        queryEditText.setAdapter(suggestAdapter);

        queryEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the suggestion's saved filters into the form. formatFloat leaves a price
                // field empty when the stored value is 0 or less.
                AutocompleteItem item = suggestAdapter.getItem(position);

                priceFromEditText.setText( formatFloat(item.getPriceFrom()) );
                priceToEditText.setText( formatFloat(item.getPriceTo()) );
                inStockCheckBox.setChecked(item.isInStock());
                isFreeShippingCheckBox.setChecked(item.isFreeShipping());

                // select by value
                int selectedIndex = 0;
                TypedArray sort_values = getResources().obtainTypedArray(R.array.form_sort_values);
                for( int i = 0; i < sort_values.length(); i++ ) {
                    if( sort_values.getString(i).equals(item.getSortBy()) ) {
                        selectedIndex = i;
                        break;
                    }
                }
                // Releases the TypedArray once the lookup is done, as the resources API requires.
                sort_values.recycle();
                sortBy.setSelection(selectedIndex);
            }
        });

        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input_query = s.toString();

                // Empty text starts no task, so clearing the field leaves the adapter holding the
                // last suggestions it received.
                if( input_query.length() > 0 ) {
                    SuggestTask task = new SuggestTask(input_query);
                    task.execute();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds the suggestion list off the UI thread. History rows come first, then server
     * suggestions if there are not enough, and onPostExecute hands the list to the adapter. Its
     * input comes from the constructor, not from execute() parameters.
     */
    protected class SuggestTask extends AsyncTask<String, Integer, List<AutocompleteItem>> {

        private String input;

        public SuggestTask(String input) {
            // Trimmed once here. The same text is used for the history LIKE pattern and for the
            // server "term" parameter.
            this.input = input.trim();
        }

        @Override
        protected List<AutocompleteItem> doInBackground(String... params) {
            List<AutocompleteItem> result = new ArrayList<>();

            // getActivity() is needed below. Once the fragment is detached, the task returns an
            // empty list instead.
            if( !isAdded() ) {
                return result;
            }

            ContentResolver cr = getActivity().getContentResolver();
            Cursor cursor;

            try {
                // Wraps the input in % on both sides, so it matches anywhere in a stored query:
                // input "phone" matches a saved "iphone case". Query failures give an empty
                // result.
                cursor = cr.query(SolvetorContract.SearchHistoryTable.CONTENT_URI, null,
                        "query LIKE ?",
                        new String[] { "%" + input + "%" } , null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "SuggestTask: " + e.getMessage());
                return result;
            }

            if( cursor != null ) {
                while( cursor.moveToNext() ) {
                    AutocompleteItem item = new AutocompleteItem();
                    // Marks the item as coming from local history. Server suggestions below are
                    // left without this flag.
                    item.setLocal(true);
                    item.setQuery(cursor.getString(cursor.getColumnIndex("query")));
                    item.setPriceFrom(cursor.getFloat(cursor.getColumnIndex("price_from")));
                    item.setPriceTo(cursor.getFloat(cursor.getColumnIndex("price_to")));
                    item.setInStock(cursor.getInt(cursor.getColumnIndex("in_stock")) > 0);
                    item.setFreeShipping(cursor.getInt(cursor.getColumnIndex("free_shipping")) > 0);
                    item.setSortBy(cursor.getString(cursor.getColumnIndex("sort_by")));

                    boolean hasStopWord = false;

                    // Case-insensitive substring match against the word list split on single
                    // spaces. A listed word inside a longer word also drops the query, and
                    // multi-word entries match word by word. The list is Constants.STOP_WORDS.
                    for (String word : Constants.STOP_WORDS.split(" ")) {
                        if (item.getQuery().toLowerCase().contains(word.toLowerCase())) {
                            hasStopWord = true;
                        }
                    }

                    if (!hasStopWord) {
                        result.add(item);
                    }
                }
                cursor.close();
            }

            // if we have enougth result - retuen it
            if( result.size() > 3) {
                return result;
            }

            // or load more result
            Map<String, String> extra_parameters = new HashMap<>();
            extra_parameters.put("term", input);
            String autocomplete_url = HttpUtil.buildUrl(getActivity(), "/api/autocomplete.php", extra_parameters);

            Gson gson = new Gson();
            Autocomplete response;

            // The reader closes on every path. A failed request or parse returns only the history
            // results gathered so far.
            try (InputStreamReader rd = new InputStreamReader(HttpUtil.retrieveStream(autocomplete_url))) {
                response = gson.fromJson(rd, Autocomplete.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, "SuggestTask Gson Exception: " + e.getMessage());
                return result;
            }

            if( response == null ) {
                Log.e(LOG_TAG, "SuggestTask response in null");
                return result;
            }

            Log.v(LOG_TAG, "Count suggests: " + response.getSuggests().size());

            // Each server suggestion is skipped if it is blank or exactly equal, case included, to
            // a query already in the result. This check covers earlier server items as well, so
            // duplicates within the response are also dropped. Survivors pass the same stop-word
            // filter as the history rows.
            for( String item: response.getSuggests() ) {
                if( item.trim().length() == 0 ) {
                    continue;
                }

                boolean skip_item = false;

                for( AutocompleteItem added_item: result ) {
                    if( added_item.getQuery().equals(item) ) {
                        skip_item = true;
                        break;
                    }
                }

                if( !skip_item ) {
                    AutocompleteItem new_item = new AutocompleteItem();
                    new_item.setQuery(item);
                    boolean hasStopWord = false;

                    for (String word : Constants.STOP_WORDS.split(" ")) {
                        if (new_item.getQuery().toLowerCase().contains(word.toLowerCase())) {
                            hasStopWord = true;
                        }
                    }

                    if (!hasStopWord) {
                        result.add(new_item);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<AutocompleteItem> result) {
            super.onPostExecute(result);

            // The fragment or its view may be gone by the time the task finishes. Then the results
            // are dropped.
            if( !isAdded() ) {
                return;
            }

            if( queryEditText == null ) {
                return;
            }

            ((SuggestAdapter)queryEditText.getAdapter()).setSuggests(result);
            ((SuggestAdapter)queryEditText.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this fragment's voice request with a successful result is handled. The first match
        // is taken because the intent asked for one result.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Put the best recognition result into the query field
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            queryEditText.setText(matches.get(0));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the soft keyboard for whichever view has focus. Any exception, including one from
     * having no focused view, is logged and ignored.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can not hide keyboard: " + e.getMessage());
        }
    }

    /**
     * Collects the form into one onPressSearchButton call on the current Callbacks object.
     */
    private void search() {
        hideKeyboard();

        // Stays 0 when the field is empty or cannot be parsed. For example, "12,5" throws
        // NumberFormatException and is sent as 0.
        float priceFrom = 0;
        if (priceFromEditText.getText().toString().length() != 0) {
            try {
                priceFrom = Float.parseFloat(priceFromEditText.getText().toString());
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG,"priceFrom NumberFormatException: " + e.getMessage());
            }
        }

        float priceTo = 0;
        if (priceToEditText.getText().toString().length() != 0) {
            try {
                priceTo = Float.parseFloat(priceToEditText.getText().toString());
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG,"priceTo NumberFormatException: " + e.getMessage());
            }
        }

        // The spinner position indexes form_sort_values, which gives the sort value that is sent,
        // not the label shown.
        TypedArray form_sort_values = getResources().obtainTypedArray(R.array.form_sort_values);

        mCallbacks.onPressSearchButton(
                queryEditText.getText().toString(),
                priceFrom,
                priceTo,
                inStockCheckBox.isChecked(),
                isFreeShippingCheckBox.isChecked(),
                form_sort_values.getString(sortBy.getSelectedItemPosition()));
        form_sort_values.recycle();
    }

    /**
     * Fails fast with IllegalStateException when the host activity does not implement Callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Formats a price for an input field. 12.5 gives "12.5", 12.0 gives "12" through the integer
     * branch, and 0 or any negative value gives "" so the field shows its hint.
     */
    private static String formatFloat(float value) {
        if( value > 0 ) {
            float precision = value - (int) value;

            if( precision > 0 ) {
                return String.format("%s", value);
            }

            return String.format("%d", (int) value);
        }

        return "";
    }
}
