package flipboard.service.flap

import flipboard.service.Flap

/** Callbacks of a server request whose answer is a JSON object. */
typealias ResultObserver = Flap.TypedResultObserver<Map<String, Any>>
