package flipboard.model.flapresponse

class ShortenURLResponse : FlipboardBaseResponse()
