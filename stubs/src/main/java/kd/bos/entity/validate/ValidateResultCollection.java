// Stand-in for the host platform: the messages of an operation's validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection {
    private final List<ValidationErrorInfo> infos = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return infos;
    }

    public boolean hasErrors() {
        return infos.stream().anyMatch(info -> !info.isWarning());
    }

    public String getMessage() {
        return infos.stream().map(ValidationErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
