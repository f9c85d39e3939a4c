/*
 * Lists the file kinds that Utils turns into local names and locates on disk.
 */
package fourier.logger.utils;

public enum EN_fileTypes
{
	en_topicsIcon, en_activityObb, en_activityIcon,en_activityNavIcon,en_topicNavIcon
}
