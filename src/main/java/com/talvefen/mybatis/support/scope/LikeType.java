package com.talvefen.mybatis.support.scope;

/**
 * Where LikeCond puts the wildcard: both sides, the left or the right.
 */
public enum LikeType {
	NORMAL, LEFT, RIGHT
}
