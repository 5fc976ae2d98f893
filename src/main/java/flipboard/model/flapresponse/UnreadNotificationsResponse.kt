package flipboard.model.flapresponse

class UnreadNotificationsResponse : FlipboardBaseResponse()
