// Replacement for outside code: marks a profile that is for development only.
package ai.grazie.model.llm.marker

interface DevMarker
