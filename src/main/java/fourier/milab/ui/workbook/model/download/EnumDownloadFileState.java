package fourier.milab.ui.workbook.model.download;

/**
 * Lifecycle states of a single download file, from checking on the SD card through transfer.
 */
public enum EnumDownloadFileState 
{
	// the file has been found corrupted
	CORRUPTED,									
	// the file does not exist on the SD Card (must be downloaded as a complete file)
	NOT_EXIST, 
	// exists fully on the SD CARD (no need to download)
	FULLY_EXIST, 
	// file waiting to be downloaded
	PENDING_DOWNLOAD,  
	// downloading
	DOWNLOADING,
	// stop downloading
	STOP_DOWNLOADING,
	// resume downloading
	RESUME_DOWNLOADING
}
