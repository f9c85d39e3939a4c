/*
 * Pairs each server and client command constant with the string it stands for. Each enum's
 * toString returns that string rather than the constant name.
 */
package fourier.milab.ui.common.notification;

public interface NotificationCommandHelper {
    enum ServerCommand {
        ServerCommand_1("server_cmd_1"),
        ServerCommand_2("server_cmd_2");
        private String value;

        ServerCommand(String value) {
            this.value = value;
        }

        /**
         * ServerCommand_1.toString() yields "server_cmd_1", not "ServerCommand_1", so string
         * building uses the mapped value.
         */
        @Override
        public String toString() {
            return value;
        }
    }
    enum ClientCommand{
        ClientCommand_1("client_cmd_1"),
        ClientCommand_2("client_cmd_2");
        private String value;

        ClientCommand(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
