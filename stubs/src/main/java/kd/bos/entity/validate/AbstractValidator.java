// Stand-in for the host platform: a validator of an operation; its errors stop the operation.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private ValidateResultCollection validateResult;

    /** Set by the operation before it calls validate(). */
    public void setContext(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities,
            ValidateResultCollection validateResult) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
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

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new ValidationErrorInfo(dataEntity.getBillPkId(), message));
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new ValidationErrorInfo(dataEntity.getBillPkId(), message, true));
    }
}
