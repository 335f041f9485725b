/*
 * An ApiResponse with two lists of InterestCategory; a list missing from the JSON stays null.
 */
package com.zalterix.suggest.interest;

import com.zalterix.model.api.ApiResponse;

import java.util.ArrayList;

public class InterestCategoryResponse extends ApiResponse {
	public ArrayList<InterestCategory> interestCategoryList;
	public ArrayList<InterestCategory> pickedInterestCategoryList;
}
