/*
 * Full-screen picker in which the user selects at least MIN_PICKS interest categories and submits
 * them. onCreate loads the category list either from a serialized response passed as a parameter
 * or from a GET request, and seeds the selection from the server's already-picked list. update
 * redraws the grid from the categories and selectedCategoryIds fields, and the cell and Done
 * listeners change those fields and call it again. Done posts the picked ids, sets succeed and
 * finishes with RESULT_OK; with noSkip, back presses are refused until then, and willFinish logs
 * the outcome.
 */
package com.zalterix.suggest.interest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.FragmentOnBackListener;
import com.zalterix.app.FragmentWillFinishListener;
import com.zalterix.app.NVActivity;
import com.zalterix.app.NVContext;
import com.zalterix.app.NVFragment;
import com.zalterix.language.LanguageManager;
import com.zalterix.language.LanguageService;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.Callback;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.dialog.ProgressDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.widget.NVImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * API<br>
 * <pre>
 * {@code GET} <b>/headline/interest-category</b><br>
 * {@code POST} <b>/headline/interest-category<br></b>
 *      {@code param:} private ArrayList<Integer> categoryIdList;<br>
 *      {@code param:} String language;<br>
 * <br>
 * </pre>
 *
 */

public class InterestPicker extends NVFragment implements FragmentOnBackListener, FragmentWillFinishListener {

	/**
	 * Minimum selection count, also used as the number of cells per grid row and as the number
	 * shown in the title string.
	 */
	public static final int MIN_PICKS = 3;
	static final boolean HIDE_SUBCATEGORY = true;

	/**
	 * Set as the default drawable of every cell's image view.
	 */
	final ColorDrawable defaultDrawable = new ColorDrawable(0x44888888);

	/**
	 * Tint for a selected cell, chosen by categoryId modulo the 11 entries.
	 */
	final static int[] titleColors = {
		0xff00d6df, 0xff0294ff, 0xff9161b4, 0xffa600ff, 0xffd000e8,
		0xfffd5073, 0xffffa700, 0xffffc14c, 0xff5dd700, 0xff06b44f,
		0xff00df82
	};

	ViewGroup frame;
	View progress;
	ArrayList<InterestCategory> categories;
	ArrayList<Integer> selectedCategoryIds;
	/**
	 * Set only in the submit success callback; gates back presses and is reported by willFinish.
	 */
	boolean succeed;

	final View.OnClickListener doneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The Done button stays attached even while grayed out, so the count is checked again
			// here.
			if (selectedCategoryIds.size() < MIN_PICKS) {
				NVToast.makeText(getContext(), getContext().getString(R.string.interest_picker_title, MIN_PICKS), Toast.LENGTH_SHORT).show();
				return;
			}
			ProgressDialog pd = new ProgressDialog(getContext());
			// Attached to the dialog as its successListener; it marks success, returns RESULT_OK
			// with an empty Intent and closes the activity.
			pd.successListener = new Callback<ApiResponse>() {

				@Override
				public void call(ApiResponse response) {
					succeed = true;
					getActivity().setResult(Activity.RESULT_OK, new Intent());
					getActivity().finish();
				}
			};
			pd.show();
			AccountService account = (AccountService) getService("account");
			ArrayNode cids = JacksonUtils.createArrayNode();
			for (Integer id : selectedCategoryIds) {
				cids.add(id.intValue());
			}

			LanguageService masterLanguageService = (LanguageService) getService("master_language");
			LanguageManager languageManager = (LanguageManager)getService("language");
			// Prefers the master language service's preferred code and falls back to the language
			// manager's local code when that service is absent; buildRequest chooses the same way.
			String lang = masterLanguageService != null ? masterLanguageService.getPrefLanguageCode() : languageManager.getLocalCode();

			ApiRequest request = ApiRequest.builder()
					.post()
					.path("/headline/interest-category")
					.param("categoryIdList", cids)
					.param("language", lang)
					.param("deviceID", account.getDeviceId())
					.build();
			ApiService api = (ApiService) getService("api");
			api.exec(request, pd.dismissListener);
		}
	};

	/**
	 * Toggles the category stored in the cell's tag, then redraws.
	 */
	final View.OnClickListener cellClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InterestCategory category = (InterestCategory) v.getTag();
			// The Integer cast selects remove(Object), which removes by value and not by index;
			// true means the category was selected.
			if (selectedCategoryIds.remove((Integer) category.categoryId)) {
				// Deselecting a category also drops any of its subcategories, for example
				// unselecting 10 with subcategories 11 and 12 removes 10, 11 and 12.
				if (category.subcategoryList != null && !category.subcategoryList.isEmpty()) {
					for (Iterator<Integer> iter = selectedCategoryIds.iterator(); iter.hasNext();) {
						int id = iter.next();
						for (InterestCategory subcategory : category.subcategoryList) {
							if (subcategory.categoryId == id) {
								iter.remove();
								break;
							}
						}
					}
				}
			} else {
				selectedCategoryIds.add(category.categoryId);
			}
			update();
		}
	};
	/**
	 * Time of the last back-press toast in elapsedRealtime milliseconds, 0 until the first one.
	 */
	long backToastTime;

	/**
	 * Builds the GET for the category list with type=language and the same language choice used on
	 * submit; onCreate uses it when no response was passed in.
	 */
	public static ApiRequest buildRequest(NVContext nvContext) {
		LanguageService masterLanguageService = (LanguageService) nvContext.getService("master_language");
		LanguageManager languageManager = (LanguageManager)nvContext.getService("language");
		AccountService account = (AccountService) nvContext.getService("account");
		String lang = masterLanguageService != null ? masterLanguageService.getPrefLanguageCode() : languageManager.getLocalCode();
		return 	ApiRequest.builder()
				.path("/headline/interest-category")
				.param("type", "language")
				.param("language", lang)
				.param("deviceID", account.getDeviceId())
				.build();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(null);
		// With noSkip the left action bar view is removed, and onBackPressed also blocks leaving.
		if (getBooleanParam("noSkip")) {
			((NVActivity)getActivity()).setActionBarLeftView(null);
		}
		// Created before any response arrives so update can read its size.
		selectedCategoryIds = new ArrayList<Integer>();

		ApiResponseListener<InterestCategoryResponse> requestListener = new ApiResponseListener<InterestCategoryResponse>(InterestCategoryResponse.class) {

			@Override
			public void onFinish(ApiRequest request, InterestCategoryResponse response) throws Exception {
				// Replaces both the category list and the selection, seeding it from the ids the
				// server reports as already picked; a null picked list leaves nothing selected.
				categories = response.interestCategoryList;
				selectedCategoryIds = new ArrayList<Integer>();
				if (response.pickedInterestCategoryList != null) {
					for (InterestCategory category : response.pickedInterestCategoryList) {
						selectedCategoryIds.add(category.categoryId);
					}
				}
				update();
			}

			@Override
			public void onFail(ApiRequest request, int statusCode, List<NameValuePair> headers, String errorMessage, ApiResponse errorResponse, Throwable error) {
				// Any load failure shows the message and closes the picker.
				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
				finish();
			}
		};

		// A response serialized into the interestCategoryResponse parameter is applied directly
		// without a network call; exceptions from applying it are ignored.
		InterestCategoryResponse response = JacksonUtils.readAs(getStringParam("interestCategoryResponse"), InterestCategoryResponse.class);
		if (response != null) {
			try {
				requestListener.onFinish(null, response);
			} catch (Exception e) {
			}
		}

		// Fetches only when no usable response was passed in, since only onFinish sets categories.
		if (categories == null) {
			ApiRequest request = InterestPicker.buildRequest(this);

			ApiService api = (ApiService) getService("api");
			api.exec(request, requestListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.interest_picker_layout, container, false);
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		((TextView) v.findViewById(R.id.title)).setText(getContext().getString(R.string.interest_picker_title, MIN_PICKS));

		progress = v.findViewById(R.id.progress);
		frame = v.findViewById(R.id.frame);
		// Draws whatever state onCreate already set; while the fetch is pending, categories is
		// null and only the spinner shows.
		update();
	}

	@Override
	public boolean onBackPressed(NVActivity activity) {
		// Claims the press only when skipping is forbidden and nothing has been submitted yet;
		// otherwise returns false.
		if (!succeed && getBooleanParam("noSkip")) {
			long now = SystemClock.elapsedRealtime();
			// Limits the reminder toast to one per 2000 ms: presses at T and T+1500 ms show one
			// toast, and a press at T+2500 ms shows another.
			if (now > backToastTime + 2000) {
				NVToast.makeText(getContext(), getContext().getString(R.string.interest_picker_title, MIN_PICKS), Toast.LENGTH_SHORT).show();
				backToastTime = now;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void willFinish(NVActivity activity) {
		StatisticsService stats = (StatisticsService) getService("statistics");
		// Counts 0 picks if the selection was never created.
		int picks = selectedCategoryIds == null ? 0 : selectedCategoryIds.size();
		stats.event("Global Interest Picker Results")
			.param("Result", succeed)
			.param("Number of Interests Picked", picks)
			.userProp("Number of Interests Picked", picks);
	}

	// Lays out the categories as rows of three cells, each row followed by a hidden sub-row.
	void update() {
		// Done is gray below MIN_PICKS selections and blue at or above it, and keeps doneListener
		// either way.
		setActionBarRightButton(R.string.done,
				NVActivity.getRightButtonBackground(selectedCategoryIds.size() < MIN_PICKS ? Color.GRAY : 0xff399cff), doneListener);
		progress.setVisibility(categories == null ? View.VISIBLE : View.GONE);
		// firstRow is the index of the first row. Children before it are left untouched. With no
		// rows yet, firstRow equals the child count, so rows are appended.
		int firstRow = frame.getChildCount();
		for (int i = 0, count = frame.getChildCount(); i < count; i++) {
			if (frame.getChildAt(i).getId() == R.id.interest_picker_row) {
				firstRow = i;
				break;
			}
		}
		// Ceiling division: 7 categories give (7 + 2) / 3 = 3 rows, the last holding one category
		// and two empty cells; no categories gives 0 rows.
		int rows = ((categories == null ? 0 : categories.size()) + (MIN_PICKS - 1)) / MIN_PICKS;
		// Each row owns two children, a cell row and its sub-row, so surplus pairs left by a
		// longer earlier list are removed from the end.
		while (frame.getChildCount() > firstRow + rows * 2) {
			frame.removeViewAt(frame.getChildCount() - 1);
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < rows; i++) {
			ViewGroup row, subRow;
			// Reuses an existing row pair when there is one and inflates a new pair otherwise,
			// keeping rows and sub-rows alternating.
			if (firstRow + i * 2 >= frame.getChildCount()) {
				row = (ViewGroup) inflater.inflate(R.layout.interest_picker_row, frame, false);
				frame.addView(row);
				subRow = (ViewGroup) inflater.inflate(R.layout.interest_picker_sub_row, frame, false);
				frame.addView(subRow);
			} else {
				row = (ViewGroup) frame.getChildAt(firstRow + i * 2);
				subRow = (ViewGroup) frame.getChildAt(firstRow + i * 2 + 1);
			}
			for (int j = 0; j < MIN_PICKS; j++) {
				View cell = row.getChildAt(j);
				int id = i * MIN_PICKS + j;
				InterestCategory category = id < (categories == null ? 0 : categories.size()) ? categories.get(id) : null;
				boolean selected = category != null && selectedCategoryIds.contains(category.categoryId);
				// For example, categoryId 13 picks titleColors[2], 0xff9161b4, and the mask
				// becomes 0xaa9161b4; unselected cells get gray and a 0x44000000 mask.
				int color = selected ? titleColors[category.categoryId % titleColors.length] : Color.GRAY;
				cell.setTag(category);
				cell.setOnClickListener(cellClick);
				((NVImageView) cell.findViewById(R.id.image)).defaultDrawable = defaultDrawable;
				((NVImageView) cell.findViewById(R.id.image)).setImageUrl(category == null ? null : category.icon);
				((NVImageView) cell.findViewById(R.id.mask)).defaultDrawable = selected ? new ColorDrawable(0xaa000000 | (color & 0x00ffffff)) : new ColorDrawable(0x44000000);
				((NVImageView) cell.findViewById(R.id.mask)).setImageUrl(null);
				((TextView) cell.findViewById(R.id.title)).setText(category == null ? null : category.title);
				((ImageView) cell.findViewById(R.id.check)).setImageResource(selected ? R.drawable.interest_picker_big_check : R.drawable.interest_picker_big_uncheck);
				// INVISIBLE rather than GONE keeps empty cells holding their space in the row.
				cell.setVisibility(category == null ? View.INVISIBLE : View.VISIBLE);
			}
			// Sub-rows are emptied and hidden on every redraw.
			while (subRow.getChildCount() > 0) {
				subRow.removeViewAt(subRow.getChildCount() - 1);
			}
			subRow.setVisibility(View.GONE);
		}
	}
	
	@Override
	public int getCustomTheme() {
		return R.style.AminoThemeDark_Overlay;
	}

}
