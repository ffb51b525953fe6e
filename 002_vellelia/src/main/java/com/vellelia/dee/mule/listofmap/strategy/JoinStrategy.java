package com.vellelia.dee.mule.listofmap.strategy;

/**
 * Join step of the two variables named left and right.
 */
public class JoinStrategy extends Strategy {

	private String left;

	private String right;

	public JoinStrategy() {
		setOperator("join");
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}
}
