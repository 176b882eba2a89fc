// Stand-in for the br.com.mobilemind veloster ORM: thrown when @NotNull fields are null on persist/merge.
package br.com.mobilemind.veloster.exceptions;

import java.util.ArrayList;
import java.util.List;

public class EntityValidatorException extends RuntimeException {
    private final List<String> messages;

    public EntityValidatorException(List<String> messages) {
        super(String.join("\n", messages));
        this.messages = new ArrayList<>(messages);
    }

    public List<String> getMessages() {
        return messages;
    }
}
