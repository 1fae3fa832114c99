package es.zentevia.enquest_survey_calendar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    
    /**
     * Permission name that must match the manifest for cloud messages to be delivered to this
     * package.
     */
    public static final class permission {
        /**
         * Permission to receive Google Cloud Messaging notifications
         */
        public static final String C2D_MESSAGE="es.zentevia.enquest_survey_calendar.permission.C2D_MESSAGE";
    }
}
