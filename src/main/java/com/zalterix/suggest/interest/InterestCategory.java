/*
 * Interest category read from the server by Jackson, with nested subcategories, exposing its
 * numeric id as its NVObject identity.
 */
package com.zalterix.suggest.interest;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zalterix.model.NVObject;

import java.util.ArrayList;

public class InterestCategory extends NVObject {
	public int categoryId;
	public String title;
	public String icon;

	@JsonDeserialize(contentAs = InterestCategory.class)
	public ArrayList<InterestCategory> subcategoryList;

	@Override
	public String id() {
		return String.valueOf(categoryId);
	}

	@Override
	public String parentId() {
		return null;
	}

	@Override
	public String uid() {
		return null;
	}

	@Override
	public int status() {
		return 0;
	}

	@Override
	public int hashCode() {
		// Puts a fixed tag in the high bits and ORs in the id, for example categoryId 5 gives
		// 0x4f310005.
		return 0x4f310000 | categoryId;
	}

	@Override
	public int objectType() {
		return 0;
	}

	@Override
	public String objectTypeName() {
		return "interest-category";
	}

	@Override
	public String apiTypeName() {
		return objectTypeName();
	}
}
