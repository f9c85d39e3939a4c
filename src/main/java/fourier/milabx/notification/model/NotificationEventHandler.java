package fourier.milabx.notification.model;

import fourier.milab.ui.common.notification.NotificationCenter;

/**
 * Encapsulates notification centers. Acts like mediator between components of software.
 */
public class NotificationEventHandler {
  
  /** Notification Center, that is used by UI layer of application. */
  public NotificationCenter uiLayerNotifCenter = new NotificationCenter("uiLayerNotifCenter");
  /** Default Notification Center. */
  public NotificationCenter defaulNotiftCenter = new NotificationCenter("defaulNotiftCenter");
  
  /**
   * Allows to obtain the Notification Center used by the UI layer.
   * 
   * @return UI layer Notification Center.
   */
  public NotificationCenter getUiLayerNotifCenter() {
    return uiLayerNotifCenter;
  }
  
  /**
   * Allows to obtain Default Notification Center.
   * 
   * @return Default Notification Center.
   */
  public NotificationCenter getDefaultNotifCenter() {
    return defaulNotiftCenter;
  }
  
  /**
   * Handles message received from server by posting it to both notification centers.
   * 
   * @param uniqNotificationId - locally unique notification ID.
   * @param obj - sent from server object.
   */
  public void handleMessageFromServer(String uniqNotificationId, Object obj) {
    // The UI center is posted to first, so UI observers see the message before default-center
    // observers for the same call.
    getUiLayerNotifCenter().postNotification(uniqNotificationId, obj);
    getDefaultNotifCenter().postNotification(uniqNotificationId, obj);
  }
}
