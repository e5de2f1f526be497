package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @brief This is used to BrandEMIDataModel.
 *
 */
public class BrandEmiDataStore extends MSDataStore implements Serializable {
	/**
	 * Public field, so it can be read directly as well as through the accessors; it is null until
	 * it is set.
	 */
	public ArrayList<BrandEMIDataModel> brandEmiList;

	/**
	 * get the brandEmiList
	 * @return brandEmiList
     */
	public ArrayList<BrandEMIDataModel> getBrandEmiList() {
		return brandEmiList;
	}

	/**
	 * set the brandEmiList
	 * @param brandEmiList
     */
	public void setBrandEmiList(ArrayList<BrandEMIDataModel> brandEmiList) {
		this.brandEmiList = brandEmiList;
	}
}
