/*
 * Three display states of a panel: gone, left visible, right visible.
 */
package com.fentavex.fentavex3;

enum PanelVisibility
{
	GONE,
	LEFT_VISIBLE,
	RIGHT_VISIBLE
}
