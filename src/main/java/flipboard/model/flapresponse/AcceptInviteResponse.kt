package flipboard.model.flapresponse

class AcceptInviteResponse : FlipboardBaseResponse()
