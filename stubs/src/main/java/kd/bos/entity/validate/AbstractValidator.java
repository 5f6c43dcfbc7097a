// Stand-in for the host platform: a validator of an operation; errors stop the operation, warnings do not.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ValidateResultCollection validateResult;

    /** Set by the operation before it calls validate(). */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities,
            ValidateResultCollection validateResult) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = validateResult;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new ValidationErrorInfo(dataEntity.getBillPkId(), message, true));
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new ValidationErrorInfo(dataEntity.getBillPkId(), message, false));
    }
}
