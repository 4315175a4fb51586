-- A loaned asset's escalation flag (cleared when the loan is extended) and who returned it.
ALTER TABLE LoanResources ADD COLUMN IF NOT EXISTS ISESCALATED BOOLEAN DEFAULT FALSE, ADD COLUMN IF NOT EXISTS RETURNEDBY BIGINT;
