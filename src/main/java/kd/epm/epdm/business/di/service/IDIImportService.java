package kd.epm.epdm.business.di.service;

import java.util.List;

import kd.epm.epdm.business.di.membermap.model.MemberMap;

/**
 * Reads the mappings of a member map from an uploaded Excel file.
 */
public interface IDIImportService {

    /** Imports the sheets of the ranges given; with deleteBeforeSave a range's rows are replaced, else added to or updated. */
    void importData(String url, MemberMap memberMap, List<Long> srcRangeIds, boolean deleteBeforeSave);

    /** The failures, a line each. */
    List<Object> getErrorMsgs();

    Integer getSuccessCount();
}
