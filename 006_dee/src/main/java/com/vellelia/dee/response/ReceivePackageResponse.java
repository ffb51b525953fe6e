/*
 * Response model holding a list of received packages; the field's annotations give the names
 * receivePackages and receivePackage for the list and its items.
 */
package com.vellelia.dee.response;

import com.vellelia.dee.api.BokeDeeResponse;
import com.vellelia.dee.api.domain.ReceivePackage;
import com.vellelia.dee.api.mapping.ApiField;
import com.vellelia.dee.api.mapping.ApiListField;

import java.util.List;

public class ReceivePackageResponse extends BokeDeeResponse {

	private static final long serialVersionUID = -8453855873851413151L;

	@ApiListField("receivePackages")
	@ApiField("receivePackage")
	private List<ReceivePackage> receivePackages;

	/**
	 * Returns the stored list itself, not a copy, so changes made through it show in this
	 * response.
	 */
	public List<ReceivePackage> getReceivePackages() {
		return this.receivePackages;
	}

	public void setReceivePackages(List<ReceivePackage> receivePackages) {
		this.receivePackages = receivePackages;
	}
}
