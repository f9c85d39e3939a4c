/*
 * Plain constants naming icon and obb file kinds.
 */
package com.talvatra.lab_mate;

public enum EnumFileTypes {
	en_topicsIcon,
	en_activityObb,
	en_activityIcon,
	en_activityNavIcon,
	en_topicNavIcon
}
