package app.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.values.ValueStore;

import org.junit.jupiter.api.Test;

class CredentialTest {

    @Test
    void valueResolvesGlobalTokensEachTimeItIsRead() {
        // Nothing follows the $val token in the expected text, so the $local token contributes
        // nothing to the read value.
        Credential credential = new Credential("api", "Bearer $val{credToken}$local{none}");
        ValueStore.getInstance().set("credToken", "t1");
        assertEquals("Bearer t1", credential.getValue());
        // Changing the store between two reads shows the token is resolved on every read, not when
        // the credential is built.
        ValueStore.getInstance().set("credToken", "t2");
        assertEquals("Bearer t2", credential.getValue());
        assertEquals("", new Credential("empty", null).getValue());
    }
}
