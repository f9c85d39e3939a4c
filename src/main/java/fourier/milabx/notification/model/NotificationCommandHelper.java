package fourier.milabx.notification.model;

/**
 * This class represents notifications types that can be receives. It has two enums that represents
 * two types of commands: ClientCommand, ServerCommand.
 */
public interface NotificationCommandHelper {
  
  /**
   * toString returns the wire string, not the constant name, so code that builds or matches
   * commands by toString relies on these values staying unchanged.
   */
  public static enum ServerCommand {
    ServerCommand_1("server_cmd_1"),
    ServerCommand_2("server_cmd_2");
    
    private String value;
    
    private ServerCommand(String value) {
      this.value = value;
    }
    
    public String toString() {
      return value;
    }

  }
  
  /**
   * Client commands are kept separate from server commands so the two directions cannot be mixed
   * up by type.
   */
  public static enum ClientCommand {
    ClientCommand_1("client_cmd_1"),
    ClientCommand_2("client_cmd_2");
    
    private String value;
    
    private ClientCommand(String value) {
      this.value = value;
    }
    
    public String toString() {
      return value;
    }
  }
}
