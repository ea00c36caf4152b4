package app.protocol;

/**
 * The login server that the login_server.json lookup names: "login_ip" and "login_port_mobile".
 */
public class LoginAddress {
	public String ip = "";
	public int port = 0;
}
