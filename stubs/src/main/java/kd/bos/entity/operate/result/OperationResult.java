// Stand-in for the host platform: the result of an operation (success, error messages, pks done).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Records an error; the result is then not successful. */
    public void addError(final String message) {
        errors.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return message;
            }
        });
    }

    @Override
    public String toString() {
        return isSuccess() ? "success " + successPkIds : "failed " + errors;
    }
}
