-- The rules a level closes by (ApprovalListener.getCalculatedApprovalLevelStatus).
INSERT INTO ApprovalRule (RULEID, VALUE) VALUES (1, 'all'), (2, 'anyone'), (3, 'first_response'), (4, 'majority') ON CONFLICT DO NOTHING;
