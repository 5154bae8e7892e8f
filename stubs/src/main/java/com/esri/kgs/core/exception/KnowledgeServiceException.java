// Stand-in for the platform type com.esri.kgs.core.exception.KnowledgeServiceException (not in this repository): members as its callers in part 001 use them.
package com.esri.kgs.core.exception;

public class KnowledgeServiceException extends Exception {
}
