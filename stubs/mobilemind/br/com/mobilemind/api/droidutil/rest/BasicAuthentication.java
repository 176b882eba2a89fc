// Stand-in for the br.com.mobilemind REST client: user and password for HTTP Basic auth.
package br.com.mobilemind.api.droidutil.rest;

public class BasicAuthentication {
    private final String user;
    private final String password;

    public BasicAuthentication(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
